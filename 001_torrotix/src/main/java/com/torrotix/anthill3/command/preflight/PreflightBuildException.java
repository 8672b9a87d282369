/*
 * Checked exception for preflight build failures, offering the standard Exception constructors.
 * The preflight commands' deliver, retrieve and error hook methods declare it.
 */
package com.torrotix.anthill3.command.preflight;

public class PreflightBuildException extends Exception {
    private static final long serialVersionUID = 1L;

    public PreflightBuildException() {
        
    }        

    public PreflightBuildException(String message, Throwable cause) {
        super(message, cause);
    }

    public PreflightBuildException(String message) {
        super(message);
    }

    public PreflightBuildException(Throwable cause) {
        super(cause);
    }
}
