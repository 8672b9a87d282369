/*
 * Holds the fixed code strings that errors return from getErrorCode, and the tests compare against
 * these constants. The value of every constant is its own name, so a code read back from a report
 * matches the constant directly. The private constructor stops the class from being instantiated.
 */
package com.torrotix.codestation2.common.error;

/**
 * The error codes that a code-station error reports, one string constant a kind of failure.
 */
public final class ErrorCode {
    public static final String ARTIFACTS_NOT_FOUND = "ARTIFACTS_NOT_FOUND";
    public static final String BUILD_LIFE_NOT_FOUND = "BUILD_LIFE_NOT_FOUND";
    public static final String FILE_VERIFY_FAILED = "FILE_VERIFY_FAILED";
    public static final String FORBIDDEN_BY_PROXY = "FORBIDDEN_BY_PROXY";
    public static final String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
    public static final String INVALID_PARAMETERS = "INVALID_PARAMETERS";
    public static final String INVALID_URL = "INVALID_URL";
    public static final String NO_CREDENTIALS = "NO_CREDENTIALS";
    public static final String PROJECT_INFO_NOT_FOUND = "PROJECT_INFO_NOT_FOUND";
    public static final String REJECTED_PROTOCOL = "REJECTED_PROTOCOL";
    public static final String SERVER_FAILED = "SERVER_FAILED";
    public static final String SERVER_NOT_FOUND = "SERVER_NOT_FOUND";

    private ErrorCode() {
    }
}
