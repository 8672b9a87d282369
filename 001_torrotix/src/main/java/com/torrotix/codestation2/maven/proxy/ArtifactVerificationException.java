/*
 * Signals a failed artifact verification in the Maven proxy; a MavenProxyException subtype
 * offering the usual message and cause constructors.
 */
package com.torrotix.codestation2.maven.proxy;

public class ArtifactVerificationException extends MavenProxyException {
	
	private static final long serialVersionUID = 1L;
	
	public ArtifactVerificationException() {
		super();
	}

	public ArtifactVerificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ArtifactVerificationException(String message) {
		super(message);
	}

	public ArtifactVerificationException(Throwable cause) {
		super(cause);
	}

}
