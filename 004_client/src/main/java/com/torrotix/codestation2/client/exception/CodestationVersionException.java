/*
 * Checked IOException that reports the REJECTED_PROTOCOL error code through WithErrorCode, with an
 * optional message and no other state.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

public class CodestationVersionException
extends IOException
implements WithErrorCode {
    private static final long serialVersionUID = 1L;

    public CodestationVersionException() {
        super();
    }

    public CodestationVersionException(String msg) {
        super(msg);
    }

    public String getErrorCode() {
        return ErrorCode.REJECTED_PROTOCOL;
    }
}
