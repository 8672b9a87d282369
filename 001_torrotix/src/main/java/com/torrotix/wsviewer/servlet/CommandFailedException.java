package com.torrotix.wsviewer.servlet;

/**
 * Thrown when the command that serves a workspace could not be started.
 */
public class CommandFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandFailedException(String message) {
        super(message);
    }

    public CommandFailedException(Throwable cause) {
        super(cause);
    }
}
