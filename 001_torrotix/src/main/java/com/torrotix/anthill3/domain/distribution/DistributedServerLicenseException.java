/*
 * A license violation that DistributedServer.setActive throws when turning a server on would leave
 * no free distributed web server licenses.
 */
package com.torrotix.anthill3.domain.distribution;

import com.torrotix.anthill3.services.license.LicenseViolationException;

/**
 * Extends LicenseViolationException, so callers that catch that type also catch this one.
 */
public class DistributedServerLicenseException extends LicenseViolationException {

    private static final long serialVersionUID = 1L;


    public DistributedServerLicenseException() {
    }

    public DistributedServerLicenseException(String message) {
        super(message);
    }

    public DistributedServerLicenseException(Throwable cause) {
        super(cause);
    }

    public DistributedServerLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
