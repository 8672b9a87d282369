package com.torrotix.anthill3.step;

/**
 * Exception thrown when a StepBuilder cannot be used.
 */
public class StepBuilderException
extends Exception {
    /**
     * A fixed serialVersionUID keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = 653034651806868282L;

    public StepBuilderException() {
        super();
    }

    /**
     * @param message
     */
    public StepBuilderException(String message) {
        super(message);
    }


    /**
     * @param cause
     */
    public StepBuilderException(Throwable cause) {
        // With a non-null cause, the message defaults to the cause's toString().
        super(cause);
    }


    /**
     * @param message
     * @param cause
     */
    public StepBuilderException(String message,
                                Throwable cause) {
        super(message, cause);
    }
}
