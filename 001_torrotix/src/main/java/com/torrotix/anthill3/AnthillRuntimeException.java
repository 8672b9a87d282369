/*
 * Unchecked counterpart of AnthillException: callers need not declare or catch it, and each of its
 * four constructors simply forwards message and cause to the matching RuntimeException
 * constructor.
 */
package com.torrotix.anthill3;

public class AnthillRuntimeException
extends RuntimeException {

    /**
     * Fixed serialization id, so serialized instances stay readable after recompiling while the
     * class shape is kept.
     */
    private static final long serialVersionUID = 2578714608347652361L;

    
    // Constructors ===========================================================
    /**
     * Constructor
     */
    public AnthillRuntimeException() {
        super();
    }
    
    
    /**
     * Constructor
     *
     * @param message
     */
    public AnthillRuntimeException(String message) {
        super(message);
    }

    
    /**
     * Constructor
     *
     * @param cause
     */
    public AnthillRuntimeException(Throwable cause) {
        super(cause);
    }
    
    
    /**
     * Constructor
     *
     * @param message
     * @param cause
     */
    public AnthillRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
