/*
 * Checked IOException that reports the ARTIFACTS_NOT_FOUND error code through WithErrorCode and
 * carries only an optional message.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.IOException;

public class ArtifactsNotFoundException
extends IOException
implements WithErrorCode {
    private static final long serialVersionUID = -3501059207529599250L;

    public ArtifactsNotFoundException() {
        super();
    }

    public ArtifactsNotFoundException(String msg) {
        super(msg);
    }

    public String getErrorCode() {
        return ErrorCode.ARTIFACTS_NOT_FOUND;
    }
}
