/*
 * Unchecked exception, since it extends IllegalStateException, that reports the NO_CREDENTIALS
 * error code with an optional message.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

/**
 * Thrown when credentials are missing.
 */
public class NoCredentialsException
extends IllegalStateException
implements WithErrorCode {
    private static final long serialVersionUID = 1301589754900968564L;

    public NoCredentialsException() {
    }

    public NoCredentialsException(String msg) {
        super(msg);
    }

    public String getErrorCode() {
        return ErrorCode.NO_CREDENTIALS;
    }
}
