package com.torrotix.anthill3.domain.security;

/**
 * Checked exception for a rejected login or an action the user may not perform. It is
 * Serializable through Exception, so the remoting handler can send it back to the client.
 */
public class AuthorizationException
extends Exception {

    private static final long serialVersionUID = 4398719573829365713L;

    
    // Constructors ===========================================================
    /**
     * Constructor
     */
    public AuthorizationException() {
        super();
    }
    
    
    /**
     * Constructor
     *
     * @param message
     */
    public AuthorizationException(String message) {
        super(message);
    }

    
    /**
     * Constructor
     *
     * @param cause
     */
    public AuthorizationException(Throwable cause) {
        super(cause);
    }
    
    
    /**
     * Constructor
     *
     * @param message
     * @param cause
     */
    public AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
