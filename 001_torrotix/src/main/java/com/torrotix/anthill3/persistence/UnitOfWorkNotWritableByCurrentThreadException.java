package com.torrotix.anthill3.persistence;

/**
 * An attempt was made to write to a Unit of Work from a thread that 
 * is not allowed to commit in this lifecycle.
 * 
 *
 */
public class UnitOfWorkNotWritableByCurrentThreadException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it. It has the same fixed serialVersionUID as
     * UnitOfWorkNotBoundToCurrentThreadException.
     */
    private static final long serialVersionUID = 6391007900360566332L;

    public UnitOfWorkNotWritableByCurrentThreadException() {
    }

    public UnitOfWorkNotWritableByCurrentThreadException(String message) {
        super(message);
    }

    public UnitOfWorkNotWritableByCurrentThreadException(Throwable cause) {
        super(cause);
    }

    public UnitOfWorkNotWritableByCurrentThreadException(String message, Throwable cause) {
        super(message, cause);
    }
}
