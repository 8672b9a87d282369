package com.torrotix.devilfish.services.command;

import java.io.File;
import java.io.Serializable;

/**
 * What a command gave: the value its execute() returned or the exception it threw, its exit code
 * and the files its output went to.
 */
public class CommandResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object result;

    private Throwable exception;

    private int exitCode;

    private File stdOutFile;

    private File stdErrFile;

    public CommandResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    public boolean hasException() {
        return exception != null;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public File getStdOutFile() {
        return stdOutFile;
    }

    public void setStdOutFile(File stdOutFile) {
        this.stdOutFile = stdOutFile;
    }

    public File getStdErrFile() {
        return stdErrFile;
    }

    public void setStdErrFile(File stdErrFile) {
        this.stdErrFile = stdErrFile;
    }

    /**
     * Throws what the command threw, or returns what it returned.
     */
    public Object replay()
    throws Throwable {
        if (exception != null) {
            throw exception;
        }
        return result;
    }
}
