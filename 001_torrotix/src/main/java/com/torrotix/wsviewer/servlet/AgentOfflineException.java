package com.torrotix.wsviewer.servlet;

/**
 * Thrown when no usable agent is online for the job.
 */
public class AgentOfflineException extends Exception {

    private static final long serialVersionUID = 1L;

    public AgentOfflineException(String message) {
        super(message);
    }
}
