package com.torrotix.anthill3.domain.singleton.bugs;

import com.torrotix.anthill3.domain.singleton.Singleton;
import com.torrotix.commons.util.ObjectUtil;

/**
 * BugServer abstract persistent object.
 */
public abstract class BugServer extends Singleton {
    /**
     * All fields are null until set or loaded.
     */
    private String serverUrl;
    private String serverIssueUrl;
    private String username;
    private String password;
    private String passwordScript;
    
    /**
     * Creates a new default instance.
     */
    public BugServer() {
        // do nothing
    }
    
    /**
     * Creates a new default instance.
     *
     * @param isNew false if object is being constructed during a load from persistent storage.
     */
    public BugServer(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }
    
    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        // The object is marked dirty only when the value actually changes, as compared by
        // ObjectUtil.isEqual. Assigning the current value again leaves it clean. The other setters
        // follow the same rule.
        if (!ObjectUtil.isEqual(this.password, password)) {
            setDirty();
            this.password = password;
        }
    }
    
    /**
     * @return the passwordScript.
     */
    public String getPasswordScript() {
        return passwordScript;
    }
    
    /**
     * @param passwordScript the passwordScript to set.
     */
    public void setPasswordScript(String passwordScript) {
        if (!ObjectUtil.isEqual(this.passwordScript, passwordScript)) {
            setDirty();
            this.passwordScript = passwordScript;
        }
    }
    
    /**
     * @return the serverUrl
     */
    public String getServerUrl() {
        return serverUrl;
    }
    
    /**
     * @param serverUrl the serverUrl to set
     */
    public void setServerUrl(String serverUrl) {
        if (!ObjectUtil.isEqual(this.serverUrl, serverUrl)) {
            setDirty();
            this.serverUrl = serverUrl;
        }
    }
    
    /**
     * @return the serverIssueUrl
     */
    public String getServerIssueUrl() {
        return serverIssueUrl;
    }

    /**
     * @param serverIssueUrl the serverIssueUrl to set
     */
    public void setServerIssueUrl(String serverIssueUrl) {
        if (!ObjectUtil.isEqual(this.serverIssueUrl, serverIssueUrl)) {
            setDirty();
            this.serverIssueUrl = serverIssueUrl;
        }
    }
    
    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }
    
    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        if (!ObjectUtil.isEqual(this.username, username)) {
            setDirty();
            this.username = username;
        }
    }

    /**
     * @return the name of the issue tracker type
     */
    public abstract String getIssueTrackerName();
    
    /**
     * @return the detailed description, which is the server address
     */
    public String getIssueTrackerDescription() {
        // Returns null while no server URL has been set.
        return getServerUrl();
    }
 
    /**
     * Is run on the server. NOT the agents.
     */
    public abstract boolean isRunServerSide();
    
}
