/*
 * Holds the connection settings for a Vault repository: command path, host, user name, password,
 * password script, repository name and an SSL flag. Each setter marks the object dirty. The
 * password-script and SSL setters do so only when the value actually changes. toString lists the
 * settings with the password masked.
 */
package com.torrotix.anthill3.domain.repository.vault;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryException;
import com.torrotix.commons.util.ObjectUtil;

public class VaultRepository extends Repository {
    private String commandPath;
    private String host;
    private String userName;
    private String password;
    private String passwordScript;
    private String repository;
    private boolean usingSSL;
    
    public VaultRepository() {
        commandPath = null;
        host = null;
        userName = null;
        password = null;
        passwordScript = null;
        repository = null;
        usingSSL = false;
    }
    
    /**
     * Sets the same defaults as the no-argument constructor but passes isNew through to
     * Repository.
     */
    public VaultRepository(boolean isNew) {
        super(isNew);
        
        commandPath = null;
        host = null;
        userName = null;
        password = null;
        passwordScript = null;
        repository = null;
        usingSSL = false;
    }
    
    public void setCommandPath(String commandPath) {
        setDirty();
        this.commandPath = commandPath;
    }

    public String getCommandPath() {
        return commandPath;
    }
    
    public String getHost() {
        return host;
    }
    
    public void setHost(String host){
        setDirty();
        this.host = host;
    }
    
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        setDirty();
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password){
        setDirty();
        this.password = password;
    }
    
    public String getPasswordScript() {
        return passwordScript;
    }

    public void setPasswordScript(String passwordScript) {
        // Marks dirty only on a real change, so setting the same script twice leaves the dirty
        // state alone. The plain setters above mark dirty on every call.
        if (!ObjectUtil.isEqual(this.passwordScript, passwordScript)) {
            setDirty();
            this.passwordScript = passwordScript;
        }
    }

    public String getRepository() {
        return repository;
    }
    
    public void setRepository(String repository) {
        setDirty();
        this.repository = repository;
    }
    
    /**
     * Always returns null, whatever user name is given.
     */
    public String getUserEmail(String userName) throws RepositoryException {
        return null;
    }
    
    public void setUsingSSL(boolean usingSSL) {
        // Like setPasswordScript, this marks dirty only when the flag flips. For example, calling
        // setUsingSSL(false) on a new instance changes nothing.
        if (this.usingSSL != usingSSL) {
            setDirty();
            this.usingSSL = usingSSL;
        }
    }
    
    public boolean isUsingSSL() {
        return usingSSL;
    }

    /**
     * Returns the label unchanged, including null.
     */
    public String sanitizeLabel(String label) {
        String result = null;
        result = label;
        return result;
    }
    
    @Override
    public String getTypeName() {
        return "Vault";
    }

    /**
     * The password is printed as a fixed mask, so this string does not reveal it.
     */
    public String toString() {
        return "VaultRepository [id: " + getId() + ", name: " + getName()
                + ", description: " + getDescription() + ", commandPath: "
                + getCommandPath() + ", host: " + getHost() + ", username: "
                + getUserName() + ", password: *****" 
                + "]";
    }
}
