package com.torrotix.commons.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The input stream of a socket whose close also closes the socket.
 */
public class SocketClosingInputStream extends FilterInputStream {

    private final Socket socket;

    public SocketClosingInputStream(Socket socket)
    throws IOException {
        super(socket.getInputStream());
        this.socket = socket;
    }

    @Override
    public void close()
    throws IOException {
        try {
            super.close();
        }
        finally {
            socket.close();
        }
    }
}
