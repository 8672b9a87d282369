package com.torrotix.devilfish.server.dvlf;

import java.io.IOException;

/**
 * A server that answers devilfish requests for the services of a registry.
 */
public abstract class DevilfishServer {

    /**
     * Starts answering requests; returns once the server is listening.
     */
    public abstract void start()
    throws IOException;

    /**
     * Stops answering requests. Requests already being answered run to their end.
     */
    public abstract void shutdown();

    /**
     * Waits until the server has shut down.
     */
    public abstract void waitForShutdown()
    throws InterruptedException;
}
