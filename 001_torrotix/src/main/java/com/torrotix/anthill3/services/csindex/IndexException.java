package com.torrotix.anthill3.services.csindex;

/**
 * Checked exception thrown when the Codestation search index cannot be updated.
 */
public class IndexException extends Exception {
    private static final long serialVersionUID = 1L;

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
