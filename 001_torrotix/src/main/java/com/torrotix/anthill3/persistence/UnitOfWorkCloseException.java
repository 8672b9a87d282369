/*
 * Unchecked exception with no state of its own; its constructors pass an optional message and
 * cause to RuntimeException unchanged.
 */
package com.torrotix.anthill3.persistence;

public class UnitOfWorkCloseException extends RuntimeException {
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Constructor.
     */
    public UnitOfWorkCloseException() {
        super();
    }

    /**
     * Constructor.
     */
    public UnitOfWorkCloseException(String message) {
        super(message);
    }

    /**
     * Constructor.
     */
    public UnitOfWorkCloseException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     */
    public UnitOfWorkCloseException(String message, Throwable cause) {
        // Keeps a custom message; the cause-only constructor uses cause.toString() instead.
        super(message, cause);
    }
}
