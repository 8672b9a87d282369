package com.torrotix.wsviewer.servlet;

/**
 * Thrown when the job has no agent.
 */
public class NoAgentException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoAgentException(String message) {
        super(message);
    }
}
