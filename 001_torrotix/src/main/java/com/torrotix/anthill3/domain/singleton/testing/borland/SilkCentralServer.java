/*
 * Holds the connection settings for a Silk Central server: URL, user name, password and a password
 * script. Each setter calls setDirty before storing its value, even when the new value equals the
 * old one, so every call marks the object as changed.
 */
package com.torrotix.anthill3.domain.singleton.testing.borland;

import com.torrotix.anthill3.domain.singleton.Singleton;

/**
 * Stores the details necessary for communicating with a Borland Silk Central server.
 */
public class SilkCentralServer extends Singleton {
    private String serverUrl;
    private String username;
    /**
     * SilkCentralServerXMLMarshaller encrypts this value on write and decrypts it on read, so
     * after unmarshalling this field holds the decrypted value.
     */
    private String password;
    /**
     * This is marshalled as plain CDATA text and, unlike password, is not encrypted.
     */
    private String passwordScript;

    /**
     * Default constructor.
     */
    public SilkCentralServer() {
    }

    /**
     * Constructor.
     *
     * @param isNew
     */
    public SilkCentralServer(boolean isNew) {
        super(isNew);
    }

    /**
     * Accessor.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Mutator.
     */
    public void setPassword(String password) {
        setDirty();
        this.password = password;
    }

    /**
     * Accessor.
     */
    public String getPasswordScript() {
        return passwordScript;
    }

    /**
     * Mutator.
     */
    public void setPasswordScript(String passwordScript) {
        setDirty();
        this.passwordScript = passwordScript;
    }

    /**
     * Accessor.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Mutator.
     */
    public void setServerUrl(String serverUrl) {
        setDirty();
        this.serverUrl = serverUrl;
    }

    /**
     * Accessor.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Mutator.
     */
    public void setUsername(String username) {
        setDirty();
        this.username = username;
    }
}
