package com.torrotix.anthill3.domain.proxy;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.commons.util.ObjectUtil;

/**
 * A named HTTP proxy that outgoing connections (for example to remote Maven repositories) go
 * through, with optional credentials. Each setter marks the entity dirty only when the value
 * really changes.
 */
public class Proxy
extends AbstractPersistent
implements Named {

    private static final long serialVersionUID = 1L;

    String name = null;
    String host = null;
    int port = 0;
    String username = null;
    String password = null;

    public Proxy() {
        super();
    }

    /**
     * Used when restoring stored proxies.
     */
    protected Proxy(boolean isNew) {
        super(isNew);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        if (!ObjectUtil.isEqual(this.host, host)) {
            setDirty();
            this.host = host;
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        if (this.port != port) {
            setDirty();
            this.port = port;
        }
    }

    /**
     * @return the user name, or null when the proxy needs no authentication
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        if (!ObjectUtil.isEqual(this.username, username)) {
            setDirty();
            this.username = username;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (!ObjectUtil.isEqual(this.password, password)) {
            setDirty();
            this.password = password;
        }
    }

    /**
     * The password is left out.
     */
    public String toString() {
        return "Proxy [id: " + getId() + ", name: " + name + ", host: " + host + ", port: " + port
                + ", username: " + username + "]";
    }
}
