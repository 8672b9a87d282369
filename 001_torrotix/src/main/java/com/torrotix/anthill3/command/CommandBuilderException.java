/*
 * Checked exception type with no state of its own; each of its four constructors forwards message
 * and cause unchanged to the matching Exception constructor.
 */
package com.torrotix.anthill3.command;

public class CommandBuilderException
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
    public CommandBuilderException() {
        super();
    }
    
    
    /**
     * Constructor
     *
     * @param message
     */
    public CommandBuilderException(String message) {
        super(message);
    }

    
    /**
     * Constructor
     *
     * @param cause
     */
    public CommandBuilderException(Throwable cause) {
        super(cause);
    }
    
    
    /**
     * Constructor
     *
     * @param message
     * @param cause
     */
    public CommandBuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
