package com.torrotix.codestation2.client.http;

/**
 * Collects the HTTP proxy the Codestation client goes through. A proxy is only set up when a
 * host is known.
 */
public class ProxySetupBuilder {
    private String host;
    private int port = -1;

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return whether a proxy host is set
     */
    public boolean isBuildable() {
        return host != null && host.trim().length() > 0;
    }
}
