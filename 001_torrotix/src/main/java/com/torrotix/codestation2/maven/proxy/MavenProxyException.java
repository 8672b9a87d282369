/*
 * Checked exception carrying an optional message and cause, with a constructor for each
 * combination plus a no-argument one.
 */
package com.torrotix.codestation2.maven.proxy;

public class MavenProxyException extends Exception {

    private static final long serialVersionUID = 1L;

    public MavenProxyException() {
    }

    public MavenProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    public MavenProxyException(String message) {
        super(message);
    }

    public MavenProxyException(Throwable cause) {
        super(cause);
    }
}
