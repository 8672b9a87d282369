/*
 * Checked IOException that reports the INVALID_CREDENTIALS error code through WithErrorCode, with
 * an optional message and no other state.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

/**
 * Thrown when credentials are invalid.
 */
public class InvalidCredentialsException
extends IOException
implements WithErrorCode {
    private static final long serialVersionUID = 1L;

    public InvalidCredentialsException() {
        super();
    }

    public InvalidCredentialsException(String msg) {
        super(msg);
    }

    public String getErrorCode() {
        return ErrorCode.INVALID_CREDENTIALS;
    }
}
