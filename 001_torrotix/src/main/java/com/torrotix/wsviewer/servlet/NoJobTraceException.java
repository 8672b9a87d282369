package com.torrotix.wsviewer.servlet;

/**
 * Thrown when there is no job with the given id.
 */
public class NoJobTraceException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoJobTraceException(String message) {
        super(message);
    }
}
