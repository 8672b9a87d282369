/*
 * An agent-specific LicenseViolationException whose four constructors pass message and cause
 * straight to the superclass, so callers can catch agent license problems apart from other
 * violations.
 */
package com.torrotix.anthill3.domain.agent;

import com.torrotix.anthill3.services.license.LicenseViolationException;

/**
 * Exception thrown when a license violation occurs with respect to agents.
 */
public class AgentLicenseException extends LicenseViolationException {

    private static final long serialVersionUID = 1L;

    public AgentLicenseException() {
    }

    public AgentLicenseException(String message) {
        super(message);
    }

    public AgentLicenseException(Throwable cause) {
        super(cause);
    }

    public AgentLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
