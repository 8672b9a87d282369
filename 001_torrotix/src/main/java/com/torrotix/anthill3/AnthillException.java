/*
 * Checked exception type with no state of its own; each of its four constructors forwards its
 * arguments unchanged to the matching Exception constructor, so message and cause behave exactly
 * as in Exception.
 */
package com.torrotix.anthill3;

public class AnthillException
extends Exception {

    /**
     * Fixed serialization id, so serialized instances stay readable after recompiling while the
     * class shape is kept.
     */
    private static final long serialVersionUID = 653034651806868282L;

    
    // Constructors ===========================================================
    /**
     * Constructor
     */
    public AnthillException() {
        super();
    }
    
    
    /**
     * Constructor
     *
     * @param message
     */
    public AnthillException(String message) {
        super(message);
    }

    
    /**
     * Constructor
     *
     * @param cause
     */
    public AnthillException(Throwable cause) {
        super(cause);
    }
    
    
    /**
     * Constructor
     *
     * @param message
     * @param cause
     */
    public AnthillException(String message, Throwable cause) {
        super(message, cause);
    }
}
