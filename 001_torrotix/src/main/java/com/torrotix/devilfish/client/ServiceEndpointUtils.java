package com.torrotix.devilfish.client;

import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.socket.SocketService;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

/**
 * Opens connections to endpoints. Sockets come from the SocketService in the service registry,
 * or from the default socket factory when none is registered.
 */
public class ServiceEndpointUtils {

    private static final Logger log = Logger.getLogger(ServiceEndpointUtils.class);

    private static final ServiceEndpointUtils instance = new ServiceEndpointUtils();

    public static ServiceEndpointUtils getInstance() {
        return instance;
    }

    protected ServiceEndpointUtils() {
    }

    /**
     * Connects to a DvlfServiceEndpoint. Each request takes its own connection.
     */
    public Socket getSocketConnection(ServiceEndpoint endpoint)
    throws IOException {
        if (!(endpoint instanceof DvlfServiceEndpoint)) {
            throw new IOException("Endpoint is not reached over a socket: " + endpoint);
        }
        DvlfServiceEndpoint dvlfEndpoint = (DvlfServiceEndpoint) endpoint;
        return getSocketFactory().createSocket(dvlfEndpoint.getHost(), dvlfEndpoint.getPort());
    }

    /**
     * Closes the stream, and with it the connection it reads from, logging a failure.
     */
    public void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            }
            catch (IOException e) {
                log.debug("Error closing input stream", e);
            }
        }
    }

    protected SocketFactory getSocketFactory() {
        Object service = ServiceRegistry.getInstance().getService(SocketService.SERVICE_NAME);
        if (service instanceof SocketService) {
            return ((SocketService) service).getSocketFactory();
        }
        return SocketFactory.getDefault();
    }
}
