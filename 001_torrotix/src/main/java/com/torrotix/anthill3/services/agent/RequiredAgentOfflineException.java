/*
 * Checked exception signalling that an agent needed for a task is offline. Its four constructors
 * pass message and cause straight to Exception, so callers must declare it or catch it.
 */
package com.torrotix.anthill3.services.agent;

/**
 * Thrown when a required agent for a task is offline
 */
public class RequiredAgentOfflineException extends Exception {
    private static final long serialVersionUID = 3219195521109654807L;

    public RequiredAgentOfflineException() {
        super();
    }
    public RequiredAgentOfflineException(String message) {
        super(message);
    }
    public RequiredAgentOfflineException(Throwable cause) {
        super(cause);
    }
    public RequiredAgentOfflineException(String message, Throwable cause) {
        super(message, cause);
    }
}
