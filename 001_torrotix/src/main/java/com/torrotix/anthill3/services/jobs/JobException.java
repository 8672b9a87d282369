package com.torrotix.anthill3.services.jobs;

/**
 * Checked exception thrown when a job cannot be started or run.
 */
public class JobException extends Exception {
    private static final long serialVersionUID = 1L;

    public JobException(String message) {
        super(message);
    }

    public JobException(String message, Throwable cause) {
        super(message, cause);
    }
}
