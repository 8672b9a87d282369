/*
 * A closed set of two severity levels, ERROR and WARN, each identified by an integer rank. A lower
 * rank sorts first. Equality, hashing and the ERROR/WARN checks compare only the rank.
 */
package com.torrotix.anthill3.exception;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Severity
implements Comparable<Severity> {
    public static final Severity ERROR = new Severity(1);
    public static final Severity WARN = new Severity(2);

    /**
     * The rank is 1 for ERROR and 2 for WARN. The private constructor means no other ranks can be
     * created from outside this class.
     */
    private int severity;

    private Severity(int severity) {
        this.severity = severity;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) { return false; }
        if (o == this) { return true; }
        if (!(o instanceof Severity)) { return false; }

        Severity s = (Severity)o;
        return this.severity == s.severity;
    }

    @Override
        public int hashCode() {
            return new HashCodeBuilder().append(this.severity).toHashCode();
        }

    public boolean isError() {
        return this.equals(ERROR);
    }

    public boolean isWarn() {
        return this.equals(WARN);
    }

    public int compareTo(Severity s) {
        // Subtracts ranks: ERROR against WARN gives 1 - 2 = -1, so errors sort ahead of warnings.
        return this.severity - s.severity;
    }

    @Override
    public String toString() {
        if (isError()) {
            return "ERROR";
        }
        if (isWarn()) {
            return "WARN";
        }
        return super.toString();
    }
}
