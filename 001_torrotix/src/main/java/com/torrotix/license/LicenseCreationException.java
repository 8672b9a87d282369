package com.torrotix.license;

/**
 * exception used when creating things related to a license, such as
 * automatically creating a license.
 *
 */
public class LicenseCreationException extends Exception {

    // our serialVersionUID
    private static final long serialVersionUID = 1168445587336475155L;

    /**
     * Raised by LicenseMaker.sign, with a cause, when the signature algorithm is unknown, the key
     * is rejected or signing fails.
     */
    public LicenseCreationException() {
        super();
    }

    public LicenseCreationException(String message) {
        super(message);
    }

    public LicenseCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseCreationException(Throwable cause) {
        super(cause);
    }
}
