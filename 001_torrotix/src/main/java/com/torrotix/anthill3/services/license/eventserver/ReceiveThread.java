/*
 * Listens on a multicast socket and puts each received datagram on a blocking queue for a consumer
 * such as DispatchThread. Receives use a socket timeout of RESPONSE_TIME milliseconds, read from a
 * system property with a default of 1000. As a result the thread checks for interruption between
 * waits instead of blocking forever in receive. Interruption surfaces as an InterruptedException
 * out of doRun, either from receive or from put, which blocks while a bounded queue is full.
 */
package com.torrotix.anthill3.services.license.eventserver;

import com.torrotix.commons.util.concurrent.ServiceThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * A thread to listen on the multicast socket for datagram packets.
 *
 */
class ReceiveThread extends ServiceThread {

    private static final Logger log = Logger.getLogger(ReceiveThread.class);

    /** Time to wait between abort checks when waiting for a packet
     * Related to how quickly the server will shutdown */
    protected static final int RESPONSE_TIME =
        Integer.getInteger("com.torrotix.anthill3.services.license.eventserver.ReceiveThread.responseTime", 1000);

    private final MulticastSocket multicastSocket;
    private final BlockingQueue<DatagramPacket> packetQueue;


    ReceiveThread(CountDownLatch shutdownLatch,
            MulticastSocket multicastSocket, BlockingQueue<DatagramPacket> packetQueue) {
        super(LicenseEventServer.class.getSimpleName() + "-" + ReceiveThread.class.getSimpleName(),
                shutdownLatch);

        if (multicastSocket == null) {
            throw new NullPointerException("multicastSocket");
        }

        if (packetQueue == null) {
            throw new NullPointerException("packetQueue");
        }

        this.multicastSocket = multicastSocket;
        this.packetQueue = packetQueue;
    }

    @Override
    protected void doRun() throws Exception {
        while (!isInterrupted()) {
            // A fresh buffer is needed on each pass because the packet object itself is queued.
            // Reusing one array would let the next receive overwrite data that is still waiting
            // for dispatch.
            byte[] buffer = new byte[LicenseEventServer.MAX_PACKET_SIZE];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            receive(packet);

            if (log.isDebugEnabled()) {
                log.debug("Queueing datagram for dispatch");
            }

            // queue the packet for dispatch
            packetQueue.put(packet);
        }
    }

    /**
     * The timeout is set before each receive. With the default of 1000, an interrupt that arrives
     * mid-wait is noticed within about one second, at the next timeout.
     */
    private void receive(DatagramPacket packet)
            throws IOException, InterruptedException {
        // set the wait time to avoid blocking indefinitely
        multicastSocket.setSoTimeout(RESPONSE_TIME);

        // attempt receive until successful or the thread is interrupted
        boolean received = false;
        while (!received) {
            if (isInterrupted()) {
                throw new InterruptedException();
            }

            try {
                // Fills the packet's buffer and sets its length to the datagram's size. A datagram
                // longer than MAX_PACKET_SIZE is truncated to the buffer length.
                multicastSocket.receive(packet);
                received = true;
                if (log.isDebugEnabled()) {
                    log.debug("Received datagram");
                }

            } catch (SocketTimeoutException expected) {
                // A timeout is the normal idle case, logged only at trace level. The loop then
                // rechecks the interrupt flag and waits again.
                if (log.isTraceEnabled()) {
                    log.trace("Socket receive timed out (expected)", expected);
                }
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return log;
    }
}
