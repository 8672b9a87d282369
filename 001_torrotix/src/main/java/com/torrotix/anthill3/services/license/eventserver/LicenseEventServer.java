/*
 * Runs a stoppable service that joins a UDP multicast group and feeds what arrives to registered
 * license event listeners. acquireResources opens the socket and starts two worker threads that
 * share one packet queue: the receive thread is given the socket, and the dispatch thread is given
 * the listener list and the marshalling engine. Stopping goes through beginStop, which interrupts
 * both threads, and then releaseResources, which waits for them and closes the socket. Both
 * threads share one latch whose action calls completeStop.
 */
package com.torrotix.anthill3.services.license.eventserver;

import com.torrotix.anthill3.services.license.events.EventMarshallingEngine;
import com.torrotix.commons.util.Exceptions;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.concurrent.ActionCountDownLatch;
import com.torrotix.commons.util.concurrent.Service;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class LicenseEventServer extends Service {
    private static final Logger log = Logger.getLogger(LicenseEventServer.class);

    /**
     * The property name and default value of the maximum UDP packet size to
     * receive for license events.
     */
    protected static final int MAX_PACKET_SIZE = Integer.getInteger(
            LicenseEventServer.class.getName() + ".maxPacketSize", 1024);

    /**
     * Copy-on-write, so the dispatch thread can iterate the same list object it was handed while
     * addListener and removeListener change it from other threads; add allows duplicates and
     * remove drops only the first matching entry.
     */
    private final List<LicenseEventListener> listeners =
        new CopyOnWriteArrayList<LicenseEventListener>();

    private final InetSocketAddress multicastAddress;
    private final EventMarshallingEngine marshallingEngine;

    /**
     * Volatile because these are set in acquireResources and read again in beginStop and
     * releaseResources, which may run on another thread.
     */
    private volatile MulticastSocket multicastSocket;
    private volatile ReceiveThread receiveThread;
    private volatile DispatchThread dispatchThread;

    //*************************************************************************
    // Constructor
    //*************************************************************************

    public LicenseEventServer(CountDownLatch shutdownLatch,
                              InetSocketAddress multicastAddress,
                              EventMarshallingEngine marshallingEngine) {
        super(shutdownLatch);

        // Both arguments are checked here so a missing one fails at construction rather than later
        // when acquireResources uses them.
        if (multicastAddress == null) {
            throw new NullPointerException("multicastAddress");
        }
        else if (marshallingEngine == null) {
            throw new NullPointerException("marshallingEngine");
        }

        this.multicastAddress = multicastAddress;
        this.marshallingEngine = marshallingEngine;
    }

    //*************************************************************************
    // Interface
    //*************************************************************************

    public void addListener(LicenseEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }

        this.listeners.add(listener);
    }

    public void removeListener(LicenseEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }

        this.listeners.remove(listener);
    }

    //*************************************************************************
    // Overrides
    //*************************************************************************

    /**
     * @see com.torrotix.commons.util.concurrent.Service#acquireResources()
     */
    @Override
    protected void acquireResources() throws Exception {
        // Count of two, one for each worker thread that is handed this latch; completeStop is the
        // action attached to it.
        final CountDownLatch internalLatch = new ActionCountDownLatch(2,
                new Runnable() {
                    @Override
                    public void run() {
                        completeStop();
                    }
                });

        // Unbounded queue linking the two threads; a new one is made on each call, so a restart
        // does not reuse packets left from an earlier run.
        final BlockingQueue<DatagramPacket> packetQueue =
            new LinkedBlockingQueue<DatagramPacket>();

        // The socket must exist before the receive thread is built, since it is passed in; if
        // binding fails, the exception leaves this method before either thread starts.
        multicastSocket = createAndBindMulticastSocket();

        this.receiveThread = new ReceiveThread(
                internalLatch, multicastSocket, packetQueue);
        this.dispatchThread = new DispatchThread(
                internalLatch, packetQueue, listeners, marshallingEngine);

        this.receiveThread.start();
        this.dispatchThread.start();
    }

    /**
     * @see com.torrotix.commons.util.concurrent.Service#releaseResources()
     */
    @Override
    protected void releaseResources() {
        // Both threads are joined before the socket is closed; if the wait is interrupted, the
        // interrupt flag is restored for callers and the finally block still closes the socket,
        // though the dispatch thread is not joined when the first join was the one interrupted.
        try {
            join(this.receiveThread);
            join(this.dispatchThread);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        finally {
            IO.close(this.multicastSocket);
        }
    }

    /**
     * @see com.torrotix.commons.util.concurrent.Service#beginStop()
     */
    @Override
    protected void beginStop() {
        // Only interrupts; waiting for the threads to finish is left to releaseResources.
        interrupt(this.receiveThread);
        interrupt(this.dispatchThread);
    }

    /**
     * @see com.torrotix.commons.util.concurrent.Service#getLogger()
     */
    @Override
    protected Logger getLogger() {
        return log;
    }

    //*************************************************************************
    // Helpers
    //*************************************************************************

    private MulticastSocket createAndBindMulticastSocket() throws IOException {
        // Passing a null address creates the socket unbound, so the bind below chooses the local
        // address and port.
        final MulticastSocket result = new MulticastSocket((SocketAddress) null);

        try {
            int port = this.multicastAddress.getPort();
            final InetAddress multicastGroup = this.multicastAddress.getAddress();
            // Binds the wildcard address on the group's port and then joins the group, e.g. a
            // group configured on port 4446 is received on any local interface at port 4446.
            result.bind(new InetSocketAddress(port));
            result.joinGroup(multicastGroup);

            if (log.isDebugEnabled()) {
                log.debug("Socket joined to multicast group " + multicastGroup);
            }
        }
        catch (Throwable t) {
            // On any failure after creation the socket is closed so it is not left open, and the
            // original throwable t is passed to Exceptions.throwIt.
            try {
                result.close();
            }
            catch (Throwable ignore) {
                // Ignore, only interested in the original exception.
            }

            Exceptions.throwIt(t);
        }

        return result;
    }
}
