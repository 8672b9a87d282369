/*
 * Holds one outcome of a processing step: a description, a severity and an optional exception.
 * Results are ordered by severity and then by description. compareTo, equals and hashCode read
 * only severity and description, so two results that differ only in their exception sort together,
 * hash alike and are equal.
 */
package com.torrotix.anthill3.exception;

public class ProcessResult
implements Comparable<ProcessResult> {
    private String description;
    private Severity severity;

    /**
     * Optional cause of the result. It is null when the two-argument constructor is used, and
     * ordering and equality ignore it.
     */
    private Exception e;

    public ProcessResult(String description, Severity severity) {
        this(description, severity, null);
    }

    public ProcessResult(String description, Severity severity, Exception e) {
        this.description = description;
        this.severity = severity;
        this.e = e;
    }

    public String getDescription() {
        return description;
    }

    public Severity getSeverity() {
        return severity;
    }

    public Exception getException() {
        return e;
    }

    /**
     * Orders by severity first, then by description. A null field sorts before any non-null one,
     * and two nulls fall through to the next field. For example, an ERROR (rank 1) against a WARN
     * (rank 2) gives -1, so the error sorts first whatever the descriptions say.
     */
    public int compareTo(ProcessResult processResult) {
        final int BEFORE = -1;
        final int EQUAL = 0;
        final int AFTER = 1;

        if (this == processResult) {
            return EQUAL;
        }

        // do severity first
        if (severity != null && processResult.severity != null) {
            int result;
            if ((result = severity.compareTo(processResult.severity)) != 0) {
                return result;
            }
        }
        else {
            if (severity != null && processResult.severity == null) {
                return AFTER;
            }
            if (severity == null && processResult.severity != null)
                return BEFORE;
        }

        // then do description
        if (description != null && processResult.description != null) {
            // Reached only when the severities tie or are both null. String.compareTo is
            // case-sensitive and lexicographic, so "Build" sorts before "build" ('B' is 66, 'b' is
            // 98).
            int result;
            if ((result = description.compareTo(processResult.description)) != 0) {
                return result;
            }
        }
        else {
            if (description != null && processResult.description == null) {
                return AFTER;
            }
            if (description == null && processResult.description != null){
                return BEFORE;
            }
        }

        // Reached only when both fields match or are both null, which keeps compareTo consistent
        // with equals.
        return EQUAL;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals checks, so equal results always share a hash.
        int hash = 5;
        hash = 97 * hash + ( this.description != null ? this.description.hashCode() : 0 );
        hash = 97 * hash + ( this.severity != null ? this.severity.hashCode() : 0 );
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null ) { return false; }
        if (!(o instanceof ProcessResult)) { return false; }

        ProcessResult that = (ProcessResult) o;

        // For each field, null is equal only to null, mirroring the null handling in compareTo.
        if (this.severity != null && that.severity != null) {
            if (!this.severity.equals(that.severity)) {
                return false;
            }
        }
        else if ((this.severity != null && that.severity == null)
            || this.severity == null && that.severity != null)
        {
            return false;
        }

        if (this.description != null && that.description != null) {
            if (!this.description.equals(that.description)) {
                return false;
            }
        }
        else if ((this.description != null && that.description == null)
            || this.description == null && that.description != null)
        {
            return false;
        }

        return true;
    }
}
