package com.torrotix.anthill3.domain.persistent;

/**
 *	Unchecked exception thrown for persistence failures
 */
public class PersistenceRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 6391007900360566332L;
    
    
    /**
     *  Constructor for common Exception
     */
    public PersistenceRuntimeException() {
        super();
    }
    
    
    /**
     *  Constructor for Exception with message
     */
    public PersistenceRuntimeException(String message) {
        super(message);
    }
    
    
    /**
     * Constructor for PersistenceRuntimeException wrapping a base exception.
     * @param e the exception to wrap
     */
    public PersistenceRuntimeException(Throwable e) {
        // The message becomes e.toString(), as with RuntimeException(Throwable).
        super(e);
    }
    
    /**
     * Constructor for PersistenceRuntimeException with message and cause.
     * @param message the exception message
     * @param e the throwable cause
     */
    public PersistenceRuntimeException(String message, Throwable e) {
        // Handle.dereference uses this form to pass on a PersistenceException's message and cause
        // while dropping the PersistenceException itself.
        super(message, e);
    }
}
