package com.torrotix.anthill3.domain.agentrelay;

import com.torrotix.anthill3.services.license.LicenseViolationException;

/**
 * Exception that indicates the number of licenses for resource exceeded the license file.
 */
public class AgentRelayLicenseException extends LicenseViolationException {

    private static final long serialVersionUID = 1L;

    public AgentRelayLicenseException() {
        super();
    }

    /**
     * The constructors mirror LicenseViolationException, so message and cause pass straight
     * through to it.
     */
    public AgentRelayLicenseException(String message) {
        super(message);
    }

    public AgentRelayLicenseException(Throwable cause) {
        super(cause);
    }

    public AgentRelayLicenseException(String message, Throwable cause) {
        super(message, cause);
    }

}
