/*
 * Describes a devilfish server reached over a socket by protocol, host and port. Equality and
 * hashing come only from the endpoint id kept by ServiceEndpoint, so host and port take no part in
 * them.
 */
package com.torrotix.devilfish.client;

import java.net.InetSocketAddress;

/**
 * Endpoint of a devilfish server reached over a socket at a host and port.
 */
public class DvlfServiceEndpoint extends ServiceEndpoint {

    private static final long serialVersionUID = 1L;

    private final String protocol;

    private final String host;

    private final int port;

    /**
     * The endpoint id is protocol://host:port.
     */
    public DvlfServiceEndpoint(String protocol, InetSocketAddress address) {
        this(protocol, address.getHostString(), address.getPort(),
            protocol + "://" + address.getHostString() + ":" + address.getPort());
    }

    public DvlfServiceEndpoint(String protocol, String host, int port, String endpointId) {
        super(endpointId);
        // Only the host is checked; the protocol may be null.
        if (host == null) {
            throw new NullPointerException("host");
        }
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
