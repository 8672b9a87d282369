/*
 * Checked IOException that reports the BUILD_LIFE_NOT_FOUND error code through WithErrorCode, with
 * an optional message and no other state.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

public class BuildLifeNotFoundException
extends IOException
implements WithErrorCode {
    private static final long serialVersionUID = 1L;

    public BuildLifeNotFoundException() {
        super();
    }

    public BuildLifeNotFoundException(String msg) {
        super(msg);
    }

    public String getErrorCode() {
        return ErrorCode.BUILD_LIFE_NOT_FOUND;
    }
}
