/*
 * Carries a user name and password as a serializable bean; the no-argument constructor leaves both
 * null for the setters to fill.
 */
package com.torrotix.anthill3.integration.monitor;

import java.io.Serializable;

/**
 * The user name and password a Monitor call is made with.
 */
public class Credentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String password;

    public Credentials() {
    }

    /**
     * Stores both values as given, with no check for null or empty strings.
     */
    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
