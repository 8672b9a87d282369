package com.torrotix.anthill3.domain.singleton.infrastructure.vmware;

import com.torrotix.anthill3.domain.singleton.Singleton;

/**
 * Persisted singleton holding the VMware Lab Manager server connection settings. Unlike
 * YahooSettings, it has no store lifecycle hooks, so storing it sends no event.
 */
public class VMWareLabManagerServer
extends Singleton {
    // Attributes ----------------------------------------------------
    private static final long serialVersionUID = 317989802694566438L;

    private String baseUrl = null;
    private String userName = null;
    private String password = null;
    private String passwordScript = null;
    /**
     * This default stays in place when the stored timeout element is missing or is not an integer.
     */
    private int httpConnectionTimeout = 10;

    // Constructors --------------------------------------------------

    /**
     * Constructor for VMWareLabManagerServer
     */
    public VMWareLabManagerServer() {
        super();
    }

    /**
     * Constructor for VMWareLabManagerServer
     * @param isNew
     */
    public VMWareLabManagerServer(boolean isNew) {
        super(isNew);
    }
    
    // Public --------------------------------------------------------
    
    /**
     * Get "baseUrl"
     * @return the base URL
     */
    public String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Set "baseUrl"
     * @param host the base URL to set
     */
    public void setBaseUrl(String host) {
        // The parameter name is host, but the value goes into baseUrl.
        setDirty();
        this.baseUrl = host;
    }

    /**
     * Get "userName"
     * @return the userName
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * Set "userName"
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        setDirty();
        this.userName = userName;
    }

    /**
     * Get "password"
     * @return the password
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Set "password"
     * @param password the password to set
     */
    public void setPassword(String password) {
        setDirty();
        this.password = password;
    }

    /**
     * Get "passwordScript"
     * @return the passwordScript
     */
    public String getPasswordScript() {
        return this.passwordScript;
    }

    /**
     * Set "passwordScript"
     * @param passwordScript the passwordScript to set
     */
    public void setPasswordScript(String passwordScript) {
        setDirty();
        this.passwordScript = passwordScript;
    }

    /**
     * Get "httpConnectionTimeout"
     * @return the httpConnectionTimeout
     */
    public int getHttpConnectionTimeout() {
        return this.httpConnectionTimeout;
    }

    /**
     * Set "httpConnectionTimeout"
     * @param httpConnectionTimeout
     */
    public void setHttpConnectionTimeout(int httpConnectionTimeout) {
        setDirty();
        this.httpConnectionTimeout = httpConnectionTimeout;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     * 
     * @param o
     */
    public boolean equals(Object o) {
        boolean result = false;
        
        if (o instanceof VMWareLabManagerServer) {
            VMWareLabManagerServer compare = (VMWareLabManagerServer) o;
            
            // Equality rests on the persistent id alone. An instance whose id is null equals no
            // object, not even itself.
            if (getId() != null && getId().equals(compare.getId())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        String s = "VMWareLabManagerServer [";
        
        // The base URL is labelled "host" here. passwordScript is left out, and the password is
        // masked.
        s += " host: " + String.valueOf(this.baseUrl);
        s += " userName: " + String.valueOf(this.userName);
        s += " password: ****";
        s += " timeout: " + String.valueOf(this.httpConnectionTimeout);
        s += "]";
        
        return s;
    }

}
