/*
 * Holds the mail server settings of a server as one singleton object: name, host, port, sender
 * address, user name, password, a TLS flag and a timeout. Every setter calls the inherited
 * setDirty() before it assigns the new value, so any change goes through that call. The
 * no-argument constructor is for new objects and sets port 25. The boolean constructor is for
 * existing objects and leaves every field at its Java default until the unmarshaller injects
 * stored values. Equality depends only on the inherited id. toString never prints the password
 * itself.
 */
package com.torrotix.anthill3.domain.singleton.mailserver;

import com.torrotix.anthill3.domain.singleton.Singleton;

/**
 * Represents the mail server settings of an Anthill server
 */
public class MailServer extends Singleton {

    private static final long serialVersionUID = 317989802694566438L;

    /**
     * Constructor for a new object
     */
    public MailServer() {
        super();
        // Only new objects get port 25; an object built with MailServer(boolean) keeps port 0
        // unless a value is injected.
        port = 25;
    }

    /**
     * Constructor for an existing object
     */
    public MailServer(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public String getName() {
        return name;
    }
    public void setName(String name) {
        // This setDirty-then-assign order is repeated in every setter below.
        setDirty();
        this.name = name;
    }
    
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        setDirty();
        this.host = host;
    }

    public int getPort() {
        return port;
    }
    
    public void setPort(int port) {
        setDirty();
        this.port = port;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        setDirty();
        this.sender = sender;
    }

    /**
     * @return the user name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the user name to set
     */
    public void setUserName(String userName) {
        setDirty();
        this.userName = userName;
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
        setDirty();
        this.password = password;
    }

    /**
     * @return the useTls
     */
    public boolean isUseTls() {
        return useTls;
    }

    /**
     * @param useTls the useTls to set
     */
    public void setUseTls(boolean useTls) {
        setDirty();
        this.useTls = useTls;
    }

    /**
     * @return the timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(int timeout) {
        setDirty();
        this.timeout = timeout;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        
        // instanceof is false for null, so equals(null) returns false without reaching the id
        // check.
        if (o instanceof MailServer) {
            MailServer compare = (MailServer) o;
            
            // compare id
            if ((getId() != null) && getId().equals(compare.getId())) {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String s = "MailServer [";
        s += "name: " + String.valueOf(name);
        s += " host: " + String.valueOf(host);
        s += " port: " + String.valueOf(port);
        s += " sender: " + String.valueOf(sender);
        
        s += " userName: " + String.valueOf(userName);
        // Shows a fixed mask when a password is set and "null" when none is, so the password's
        // length is not shown either.
        s += " password: " + (password == null ? "null" : "********");
        s += " use tls: " + String.valueOf(useTls);
        s += " timeout: " + String.valueOf(timeout);
        s += "]";
        return s;
    }
    
    private String name;
    private String host;
    private int port;
    private String sender;
    private String userName;
    private String password;
    private boolean useTls;
    /**
     * No default is assigned, so new objects start with timeout 0 and useTls false.
     */
    private int timeout;
}
