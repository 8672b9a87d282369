package com.torrotix.anthill3.domain.maven.repository;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.proxy.Proxy;
import com.torrotix.commons.util.ObjectUtil;

/**
 * Persistent, named definition of a Maven repository: URL, credentials, hash checking and an
 * optional proxy. Each setter marks the entity dirty only when the new value differs from the
 * current one, so setting an equal value leaves it clean.
 */
public class MavenRepository 
extends AbstractPersistent
implements Named {

    private static final long serialVersionUID = 1L;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    String name = null;
    String description = null;
    
    String url = null;
    String username = null;
    String password = null;

    /**
     * Hash verification is on unless it is explicitly turned off.
     */
    boolean verifyHashes = true;
    
    /**
     * The proxy object is transient and only proxyHandle is kept, so after deserialization
     * getProxy rebuilds the object from the handle.
     */
    private transient Proxy proxy = null;
    Handle proxyHandle = null;

    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************

    public MavenRepository() {
        super();
    }

    /**
     * Constructor.
     */
    /* package */ MavenRepository(boolean newEntity) {
        // The flag is handed to the base class. The public constructor uses the base default
        // instead.
        super(newEntity);
    }

    //**********************************************************************************************
    // Getters/Setters
    //**********************************************************************************************

        /**
     * Gets the description.
     * @return The description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description.
     * @param pDescription The description to set.
     */
    public void setDescription(String pDescription) {
        // Dirty is flagged before the assignment and only on a real change.
        if (!ObjectUtil.isEqual(this.description, pDescription)) {
            setDirty();
            this.description = pDescription;
        }
    }

    /**
     * Gets the name.
     * @return The name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * @param pName The name to set.
     */
    public void setName(String pName) {
        if (!ObjectUtil.isEqual(this.name, pName)) {
            setDirty();
            this.name = pName;
        }
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * @param pUrl the url to set
     */
    public void setUrl(String pUrl) {
        if (!ObjectUtil.isEqual(this.url, pUrl)) {
            this.setDirty();
            this.url = pUrl;
        }
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * @param pUsername the username to set
     */
    public void setUsername(String pUsername) {
        if (!ObjectUtil.isEqual(this.username, pUsername)) {
            this.setDirty();
            this.username = pUsername;
        }
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * @param pPassword the password to set
     */
    public void setPassword(String pPassword) {
        if (!ObjectUtil.isEqual(this.password, pPassword)) {
            this.setDirty();
            this.password = pPassword;
        }
    }

    /**
     * @return the proxy (may be null)
     */
    public Proxy getProxy() {
        // The handle is dereferenced at most once while a proxy is cached. The result is null when
        // neither a proxy nor a handle is set.
        if (this.proxy == null && this.proxyHandle != null) {
            this.proxy = (Proxy) this.proxyHandle.dereference();
        }
        return this.proxy;
    }

    /**
     * @param pProxy the proxy to set
     */
    public void setProxy(Proxy pProxy) {
        // Compares against getProxy() rather than the raw field, so a proxy known only by its
        // handle is loaded first. Setting that same proxy again then does not mark the entity
        // dirty.
        if (!ObjectUtil.isEqual(this.getProxy(), pProxy)) {
            this.setDirty();
            this.proxy = pProxy;
            // Object and handle are updated together so the stored reference matches the cached
            // proxy.
            this.proxyHandle = Handle.valueOf(pProxy);
        }
    }

    /**
     * @return the verifyHashes
     */
    public boolean isVerifyHashes() {
        return verifyHashes;
    }

    /**
     * @param pVerifyHashes the verifyHashes to set
     */
    public void setVerifyHashes(boolean pVerifyHashes) {
        if (pVerifyHashes != this.verifyHashes) {
            this.setDirty();
            this.verifyHashes = pVerifyHashes;
        }
    }
}
