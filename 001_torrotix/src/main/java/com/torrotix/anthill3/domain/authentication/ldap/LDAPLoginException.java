/*
 * Signals LDAP login failures as a JAAS LoginException. LoginException takes only a message, so
 * the constructors that receive a cause attach it through initCause.
 */
package com.torrotix.anthill3.domain.authentication.ldap;

import javax.security.auth.login.LoginException;

public class LDAPLoginException extends LoginException {
    private static final long serialVersionUID = 1L;

    public LDAPLoginException() {
        super();
    }


    /**
     * @param msg
     */
    public LDAPLoginException(String msg) {
        super(msg);
    }


    /**
     * @param t
     */
    public LDAPLoginException(Throwable t) {
        // A null cause throws NullPointerException here.
        super(t.getMessage());

        initCause(t);
    }


    /**
     * @param msg
     * @param t
     */
    public LDAPLoginException(String msg, Throwable t) {
        super(msg);

        initCause(t);
    }
}
