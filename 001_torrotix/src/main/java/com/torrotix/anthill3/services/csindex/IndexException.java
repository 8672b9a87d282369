package com.torrotix.anthill3.services.csindex;

/**
 * Unchecked exception thrown when the Codestation search index cannot be updated.
 */
public class IndexException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
