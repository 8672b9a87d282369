package com.torrotix.anthill3.persistence;

/**
 * An attempt was made to access a Unit of Work from a thread that 
 * was not associated with that Unit of Work.
 * 
 *
 */
public class UnitOfWorkNotBoundToCurrentThreadException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it. A fixed serialVersionUID keeps the serialized
     * form stable when the class is recompiled.
     */
    private static final long serialVersionUID = 6391007900360566332L;

    public UnitOfWorkNotBoundToCurrentThreadException() {
    }

    public UnitOfWorkNotBoundToCurrentThreadException(String message) {
        super(message);
    }

    public UnitOfWorkNotBoundToCurrentThreadException(Throwable cause) {
        super(cause);
    }

    public UnitOfWorkNotBoundToCurrentThreadException(String message, Throwable cause) {
        super(message, cause);
    }
}
