/*
 * Unchecked exception carrying only an optional message and cause; every constructor passes its
 * arguments unchanged to RuntimeException, so throwers need not declare it.
 */
package com.torrotix.anthill3.persistence;

public class CantAcquireWriteLockOnUnitOfWorkException extends RuntimeException {
    /**
     * Fixed serialization version, so serialized instances keep deserializing while the class
     * stays the same.
     */
    private static final long serialVersionUID = 6391007900360566332L;

    /**
     * Constructor.
     */
    public CantAcquireWriteLockOnUnitOfWorkException() {
        super();
    }

    /**
     * Constructor.
     */
    public CantAcquireWriteLockOnUnitOfWorkException(String message) {
        super(message);
    }

    /**
     * Constructor.
     */
    public CantAcquireWriteLockOnUnitOfWorkException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     */
    public CantAcquireWriteLockOnUnitOfWorkException(String message, Throwable cause) {
        super(message, cause);
    }
}
