package com.torrotix.devilfish.services.socket;

import com.torrotix.devilfish.server.Service;

import javax.net.SocketFactory;

/**
 * Holds the socket factory that connections to endpoints are made with, plain or SSL.
 */
public class SocketService implements Service {

    public static final String SERVICE_NAME = "SocketService";

    private final SocketFactory socketFactory;

    public SocketService(SocketFactory socketFactory) {
        if (socketFactory == null) {
            throw new NullPointerException("socketFactory");
        }
        this.socketFactory = socketFactory;
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    public SocketFactory getSocketFactory() {
        return socketFactory;
    }
}
