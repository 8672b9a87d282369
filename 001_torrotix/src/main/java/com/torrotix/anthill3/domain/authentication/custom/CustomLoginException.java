package com.torrotix.anthill3.domain.authentication.custom;

import javax.security.auth.login.LoginException;

public class CustomLoginException extends LoginException {

    private static final long serialVersionUID = 1L;

    /**
     * Create the Exception.
     */
    public CustomLoginException() { }

    /**
     * Create the Exception.
     */
    public CustomLoginException(String msg) {
        super(msg);
    }

    /**
     * Create the Exception with nested Throwable.
     */
    public CustomLoginException(Throwable t) {
        // LoginException has no constructor taking a cause, so the cause is attached with
        // initCause. t must not be null.
        super(t.getMessage());
        initCause(t);
    }

    /**
     * Create the Exception with nested Throwable.
     */
    public CustomLoginException(String msg, Throwable t) {
        super(msg);
        initCause(t);
    }
}
