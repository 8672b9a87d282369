/*
 * Exception type for failed commands, with constructors taking a message, a message and cause, or
 * only a cause.
 */
package com.torrotix.command;

/**
 * Thrown when a command cannot do its work.
 */
public class CommandException extends Exception {

    private static final long serialVersionUID = 5315546112348651077L;

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandException(Throwable cause) {
        super(cause);
    }
}
