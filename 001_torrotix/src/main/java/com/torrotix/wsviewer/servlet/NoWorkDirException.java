package com.torrotix.wsviewer.servlet;

/**
 * Thrown when the job's working directory is not known.
 */
public class NoWorkDirException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoWorkDirException(String message) {
        super(message);
    }
}
