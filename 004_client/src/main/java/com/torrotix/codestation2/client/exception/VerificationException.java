/*
 * Deprecated plain IOException with an optional message, no error code and no error items.
 */
package com.torrotix.codestation2.client.exception;

import java.io.IOException;

@Deprecated
public class VerificationException extends IOException {
    private static final long serialVersionUID = 1L;

    public VerificationException() {
        super();
    }

    public VerificationException(String msg) {
        super(msg);
    }
}
