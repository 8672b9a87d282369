package com.torrotix.anthill3.locking;

/**
 * Given to a request's failure callback when the request was cancelled before it was granted.
 */
public class RequestCancelledException extends Exception {
    private static final long serialVersionUID = 1L;

    public RequestCancelledException(String message) {
        super(message);
    }
}
