package com.torrotix.command;

/**
 * Thrown when the result of a command is judged a failure, for example by a post-process script.
 * A non-fatal one fails the command without failing the step.
 */
public class CommandResultException extends CommandException {

    private static final long serialVersionUID = -2630473530283386357L;

    private boolean nonFatal = false;

    public CommandResultException(String message) {
        super(message);
    }

    public CommandResultException(String message, Throwable cause) {
        super(message, cause);
        if (cause instanceof CommandResultException) {
            this.nonFatal = ((CommandResultException) cause).isNonFatal();
        }
    }

    public boolean isNonFatal() {
        return nonFatal;
    }

    /**
     * @return this exception, so that it can be thrown in the same statement
     */
    public CommandResultException setNonFatal(boolean nonFatal) {
        this.nonFatal = nonFatal;
        return this;
    }
}
