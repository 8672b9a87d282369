package com.torrotix.devilfish.common;

/**
 * A service failed to carry out a request, or answered with a status the caller did not expect.
 */
public class InternalServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public InternalServiceException(String message) {
        super(message);
    }

    public InternalServiceException(Throwable cause) {
        super(cause);
    }
}
