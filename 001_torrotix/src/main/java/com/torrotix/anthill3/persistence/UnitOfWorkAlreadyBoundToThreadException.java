/*
 * Unchecked exception whose four constructors hand any message and cause directly to
 * RuntimeException; it holds no further state and needs no throws declaration.
 */
package com.torrotix.anthill3.persistence;

public class UnitOfWorkAlreadyBoundToThreadException extends RuntimeException {
    /**
     * Declared serialization version, so it is not computed from the class shape.
     */
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Constructor.
     */
    public UnitOfWorkAlreadyBoundToThreadException() {
        super();
    }

    /**
     * Constructor.
     */
    public UnitOfWorkAlreadyBoundToThreadException(String message) {
        super(message);
    }

    /**
     * Constructor.
     */
    public UnitOfWorkAlreadyBoundToThreadException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     */
    public UnitOfWorkAlreadyBoundToThreadException(String message, Throwable cause) {
        super(message, cause);
    }
}
