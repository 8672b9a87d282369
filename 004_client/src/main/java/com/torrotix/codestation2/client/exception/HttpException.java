package com.torrotix.codestation2.client.exception;

import java.io.IOException;

/**
 * An HTTP error status answered by the server, with the reason phrase it gave.
 */
public class HttpException extends IOException {
    private static final long serialVersionUID = 1L;

    private final int status;
    private final String reason;

    public HttpException(int status, String reason) {
        super(reason);
        this.status = status;
        this.reason = reason;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }
}
