/*
 * Takes datagram packets off a blocking queue that a producer such as ReceiveThread fills, decodes
 * each into a LicenseEvent with the marshalling engine, and hands it to every registered listener
 * by event type. The loop runs until the thread is interrupted; an interrupt during take() leaves
 * doRun as an InterruptedException. Packets that fail to decode are logged and skipped, so one bad
 * datagram does not stop dispatch.
 */
package com.torrotix.anthill3.services.license.eventserver;

import com.torrotix.anthill3.services.license.events.EventMarshallingEngine;
import com.torrotix.anthill3.services.license.events.LicenseAnnounceEvent;
import com.torrotix.anthill3.services.license.events.LicenseDuplicateEvent;
import com.torrotix.commons.util.concurrent.ServiceThread;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * A thread to dispatch incoming packets to registered listeners.
 *
 */
class DispatchThread extends ServiceThread {

    private static final Logger log = Logger.getLogger(DispatchThread.class);


    private final BlockingQueue<DatagramPacket> packetQueue;
    private final List<LicenseEventListener> listeners;
    private final EventMarshallingEngine marshallingEngine;


    DispatchThread(CountDownLatch shutdownLatch,
            BlockingQueue<DatagramPacket> packetQueue, List<LicenseEventListener> listeners,
            EventMarshallingEngine marshallingEngine) {
        super(LicenseEventServer.class.getSimpleName() + "-" + DispatchThread.class.getSimpleName(),
                shutdownLatch);

        // All three collaborators are required; a null fails at construction with a
        // NullPointerException that names the argument.
        if (packetQueue == null) {
            throw new NullPointerException("packetQueue");
        }

        if (listeners == null) {
            throw new NullPointerException("listeners");
        }

        if (marshallingEngine == null) {
            throw new NullPointerException("marshallingEngine");
        }


        this.packetQueue = packetQueue;
        this.listeners = listeners;
        this.marshallingEngine = marshallingEngine;
    }

    @Override
    protected void doRun() throws Exception {
        while (!isInterrupted()) {
            try {
                DatagramPacket packet = packetQueue.take();
                // Wrapping with the packet's offset and length limits decoding to the bytes
                // actually received: a 200-byte datagram in a larger buffer yields a buffer with
                // 200 bytes remaining, not the buffer's full capacity.
                ByteBuffer buffer = ByteBuffer.wrap(packet.getData(),
                    packet.getOffset(), packet.getLength());
                LicenseEvent event = marshallingEngine.unmarshal(buffer);
                dispatch(event);

            } catch (EventMarshallingException e) {
                // Only marshalling failures are caught, at debug level, and the loop moves on to
                // the next packet.
                log.debug("Event dispatch failed", e);
            }
        }
    }

    private void dispatch(LicenseEvent event) {
        // The type check runs inside the listener loop, so with an empty listener list even an
        // unsupported event type is not rejected. With listeners present, an unknown type throws a
        // RuntimeException that leaves doRun.
        for (LicenseEventListener listener : listeners) {
            if (event instanceof LicenseAnnounceEvent) {
                listener.licenseAnnounced((LicenseAnnounceEvent) event);

            } else if (event instanceof LicenseDuplicateEvent) {
                listener.licenseDuplicated((LicenseDuplicateEvent) event);

            } else {
                throw new RuntimeException("Unsupported event type: " + event.getClass().getName());
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return log;
    }
}
