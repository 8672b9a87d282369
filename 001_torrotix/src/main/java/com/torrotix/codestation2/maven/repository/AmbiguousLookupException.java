/*
 * Checked exception that carries an optional message and cause to Exception.
 * CodestationMavenRepositoryServer throws it when Maven identifiers match more than one candidate
 * workflow.
 */
package com.torrotix.codestation2.maven.repository;

public class AmbiguousLookupException extends Exception {
    private static final long serialVersionUID = 1L;

    public AmbiguousLookupException() {
    }

    public AmbiguousLookupException(String message) {
        super(message);
    }

    public AmbiguousLookupException(Throwable cause) {
        super(cause);
    }

    public AmbiguousLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
