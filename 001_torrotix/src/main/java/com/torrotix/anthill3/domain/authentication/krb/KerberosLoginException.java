package com.torrotix.anthill3.domain.authentication.krb;

import javax.security.auth.login.LoginException;

/**
 * LoginException used to signal errors within the kerberos login module 
 */
public class KerberosLoginException extends LoginException {

    private static final long serialVersionUID = 1L;

    /**
     * Create the Exception.
     */
    public KerberosLoginException() { }

    /**
     * Create the Exception.
     */
    public KerberosLoginException(String msg) {
        super(msg);
    }

    /**
     * Create the Exception with nested Throwable.
     */
    public KerberosLoginException(Throwable t) {
        // LoginException has no constructor taking a cause, so the cause is attached with
        // initCause. t must not be null.
        super(t.getMessage());
        initCause(t);
    }

    /**
     * Create the Exception with nested Throwable.
     */
    public KerberosLoginException(String msg, Throwable t) {
        super(msg);
        initCause(t);
    }
}
