package com.torrotix.command.shell;

import com.torrotix.command.CommandException;

/**
 * Thrown when a process run by a command ends with a non-zero exit code.
 */
public class ShellExitCodeException extends CommandException {

    private static final long serialVersionUID = 8806339125716203415L;

    private final int exitCode;

    public ShellExitCodeException(String message, int exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
