package com.torrotix.commons.util.xml;

/**
 * Thrown when an item strategy cannot convert text to the requested type.
 */
public class UnableToConvertException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnableToConvertException(String message) {
        super(message);
    }

    public UnableToConvertException(String message, Throwable cause) {
        super(message, cause);
    }
}
