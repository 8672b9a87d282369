/*
 * HTTP status 500 exception with the SERVER_FAILED code that can hold the server's own stack trace
 * as text. The trace is appended to both printStackTrace outputs and added as a "ServerException"
 * error item.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;
import com.torrotix.codestation2.common.xml.ErrorItemContext;
import com.torrotix.codestation2.common.xml.WithErrorItems;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An HTTP 500 error reported by the server, optionally carrying the server's
 * stack trace.
 */
public class InternalServerErrorException extends HttpException implements WithErrorCode, WithErrorItems {
    private static final long serialVersionUID = 1L;

    private final String serverException;

    public InternalServerErrorException(String reason) {
        // Leaves serverException null, so nothing extra is printed and no error item is added.
        this(reason, null);
    }

    public InternalServerErrorException(String reason, String serverException) {
        super(500, reason);
        this.serverException = serverException;
    }

    public String getServerException() {
        return serverException;
    }

    @Override
    public void printStackTrace(PrintStream s) {
        // Locking the stream keeps the local trace and the server trace together when other code
        // also prints while holding the same lock.
        synchronized (s) {
            super.printStackTrace(s);
            if (serverException != null) {
                s.println("Server Stack Trace:");
                s.println(serverException);
            }
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        synchronized (s) {
            super.printStackTrace(s);
            if (serverException != null) {
                s.println("Server Stack Trace:");
                s.println(serverException);
            }
        }
    }

    @Override
    public String getMessage() {
        // The message comes from the reason, not from a superclass message: "timeout" gives
        // "Server Error: timeout" and null gives just "Server Error".
        String reason = getReason();
        reason = reason == null ? "" : ": " + reason;
        return "Server Error" + reason;
    }

    public String getErrorCode() {
        return ErrorCode.SERVER_FAILED;
    }

    public void addItems(ErrorItemContext context) {
        if (serverException != null) {
            context.addItem("ServerException", serverException);
        }
    }
}
