/*
 * Checked exception for license violations, whose four constructors pass message and cause
 * straight to Exception unchanged.
 */
package com.torrotix.anthill3.services.license;

public class LicenseViolationException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public LicenseViolationException() {
		super();
	}

	public LicenseViolationException(String message) {
		super(message);
	}

	public LicenseViolationException(Throwable cause) {
		super(cause);
	}

	public LicenseViolationException(String message, Throwable cause) {
		super(message, cause);
	}
}
