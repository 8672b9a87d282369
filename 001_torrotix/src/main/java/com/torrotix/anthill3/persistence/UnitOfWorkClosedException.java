/*
 * Unchecked exception type that only forwards an optional message and cause to RuntimeException
 * and adds no behaviour.
 */
package com.torrotix.anthill3.persistence;

public class UnitOfWorkClosedException extends RuntimeException {
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Constructor.
     */
    public UnitOfWorkClosedException() {
        super();
    }

    /**
     * Constructor.
     */
    public UnitOfWorkClosedException(String message) {
        super(message);
    }

    /**
     * Constructor.
     */
    public UnitOfWorkClosedException(Throwable cause) {
        // The message becomes cause.toString(), or null when cause is null.
        super(cause);
    }

    /**
     * Constructor.
     */
    public UnitOfWorkClosedException(String message, Throwable cause) {
        super(message, cause);
    }
}
