/*
 * Unchecked exception with no fields beyond RuntimeException's; its constructors only forward an
 * optional message and cause.
 */
package com.torrotix.anthill3.persistence;

public class NoCurrentUnitOfWorkException extends RuntimeException {

    /*
     * Class Members
     */
    private static final long serialVersionUID = 6391007900360566332L;

    /*
     * Constructors
     */
    
    public NoCurrentUnitOfWorkException() {
        // Neither message nor cause is set, so getMessage returns null.
        super();
    }

    public NoCurrentUnitOfWorkException(String message) {
        super(message);
    }

    public NoCurrentUnitOfWorkException(Throwable cause) {
        super(cause);
    }

    public NoCurrentUnitOfWorkException(String message, Throwable cause) {
        super(message, cause);
    }
}
