package com.torrotix.shell;

/**
 * Thrown when a process cannot be started or waited for.
 */
public class ShellException extends Exception {

    private static final long serialVersionUID = -4022871795012630127L;

    public ShellException(String message) {
        super(message);
    }

    public ShellException(String message, Throwable cause) {
        super(message, cause);
    }
}
