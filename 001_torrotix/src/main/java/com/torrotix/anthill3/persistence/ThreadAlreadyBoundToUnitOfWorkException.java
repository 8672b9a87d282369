/*
 * Unchecked exception that adds nothing to RuntimeException: the constructors forward an optional
 * message and cause, so callers may throw it without a throws clause.
 */
package com.torrotix.anthill3.persistence;

public class ThreadAlreadyBoundToUnitOfWorkException extends RuntimeException {
    /**
     * Explicit serialization version for a stable serialized form.
     */
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Constructor.
     */
    public ThreadAlreadyBoundToUnitOfWorkException() {
        super();
    }

    /**
     * Constructor.
     */
    public ThreadAlreadyBoundToUnitOfWorkException(String message) {
        super(message);
    }

    /**
     * Constructor.
     */
    public ThreadAlreadyBoundToUnitOfWorkException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     */
    public ThreadAlreadyBoundToUnitOfWorkException(String message, Throwable cause) {
        super(message, cause);
    }
}
