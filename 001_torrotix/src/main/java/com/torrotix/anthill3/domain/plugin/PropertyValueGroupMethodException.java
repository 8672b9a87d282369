package com.torrotix.anthill3.domain.plugin;

/**
 * Use this exception for errors that rise in the
 * {@link Plugin#runPropertyValueGroupMethod(com.torrotix.anthill3.domain.property.PropertyValueGroup, String)}
 * method
 */
public class PropertyValueGroupMethodException extends Exception {
    /**
     * @see Exception#Exception()
     */
    public PropertyValueGroupMethodException() {
        super();
    }

    /**
     * @see Exception#Exception(String)
     */
    public PropertyValueGroupMethodException(final String msg) {
        super(msg);
    }

    /**
     * @see Exception#Exception(String, Throwable)
     */
    public PropertyValueGroupMethodException(final String msg,
            final Throwable cause) {
        // Keep the cause so the underlying failure stays in the stack trace.
        super(msg, cause);
    }

    /**
     * @see Exception#Exception(Throwable)
     */
    public PropertyValueGroupMethodException(final Throwable cause) {
        // The message is taken from the cause.
        super(cause);
    }
}
