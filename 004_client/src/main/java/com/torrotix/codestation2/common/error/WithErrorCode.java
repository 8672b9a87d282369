package com.torrotix.codestation2.common.error;

/**
 * An error that names its kind by one of the {@link ErrorCode} constants.
 */
public interface WithErrorCode {
    String getErrorCode();
}
