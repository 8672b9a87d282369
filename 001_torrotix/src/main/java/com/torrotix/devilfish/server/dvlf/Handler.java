package com.torrotix.devilfish.server.dvlf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

/**
 * Answers one request for a service. It is called after the server has accepted the service
 * name; it starts by reading the service method name.
 */
public interface Handler {

    void handleConnection(InputStream in, OutputStream out, SocketAddress remoteAddress)
    throws IOException, ClassNotFoundException;
}
