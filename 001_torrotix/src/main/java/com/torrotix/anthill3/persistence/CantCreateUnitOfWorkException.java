/*
 * Plain unchecked exception: its four constructors forward message and cause straight to
 * RuntimeException, and it adds no state of its own.
 */
package com.torrotix.anthill3.persistence;

public class CantCreateUnitOfWorkException extends RuntimeException {
    /**
     * Explicit serialization version instead of a computed one.
     */
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Constructor.
     */
    public CantCreateUnitOfWorkException() {
        super();
    }

    /**
     * Constructor.
     */
    public CantCreateUnitOfWorkException(String message) {
        super(message);
    }

    /**
     * Constructor.
     */
    public CantCreateUnitOfWorkException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     */
    public CantCreateUnitOfWorkException(String message, Throwable cause) {
        super(message, cause);
    }
}
