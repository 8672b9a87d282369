/*
 * Checked exception thrown by LicenseValidator.validate, and so by LicenseReaderFlatFile.read,
 * when a license signature does not verify or cannot be checked.
 */
package com.torrotix.license;

/**
 * exception used when a license cannot be validated.
 *
 */
public class LicenseValidationException extends Exception {

    // our serialVersionUID
    private static final long serialVersionUID = -6897379115475736255L;

    public LicenseValidationException() {
        super();
    }

    public LicenseValidationException(String message) {
        super(message);
    }

    public LicenseValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * validate uses this form to wrap algorithm, key and signature errors, so getCause returns the
     * original failure.
     */
    public LicenseValidationException(Throwable cause) {
        super(cause);
    }

}
