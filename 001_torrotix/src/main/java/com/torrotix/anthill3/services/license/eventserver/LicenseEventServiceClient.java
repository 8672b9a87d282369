package com.torrotix.anthill3.services.license.eventserver;

import com.torrotix.anthill3.services.license.events.EventMarshallerRegistry;
import com.torrotix.anthill3.services.license.events.EventMarshallingEngine;
import com.torrotix.anthill3.services.license.events.LicenseAnnounceEventMarshaller;
import com.torrotix.anthill3.services.license.events.LicenseDuplicateEventMarshaller;
import com.torrotix.anthill3.services.license.events.MarshallerSupport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * A client for broadcasting {@link LicenseEvent} objects to other
 * {@link LicenseEventServer} that may be running.
 *
 */
public class LicenseEventServiceClient {

    /**
     * The logger.
     */
    private static final Logger log =
        Logger.getLogger(LicenseEventServiceClient.class.getName());

    /**
     * The instance of the service client for the current JVM.
     */
    private static LicenseEventServiceClient instance;

    static {
        // get the marshaller registry started with the standard event types
        EventMarshallerRegistry registry = new EventMarshallerRegistry();
        // Only these two event types can be marshalled by the shared client. Posting any other
        // type fails in the engine.
        registry.register(new LicenseAnnounceEventMarshaller());
        registry.register(new LicenseDuplicateEventMarshaller());

        // create and set up the marshalling engine
        EventMarshallingEngine engine = new EventMarshallingEngine();
        engine.setMarshallerRegistry(registry);

        // create and set up the client instance
        instance = new LicenseEventServiceClient();
        // The engine is fully set up before the instance is assigned, so getInstance never hands
        // out an unconfigured client.
        instance.setMarshallingEngine(engine);
    }

    /**
     * Get the client instance that can be used to post events.
     *
     * @return the client instance
     */
    public static LicenseEventServiceClient getInstance() {
        return instance;
    }

    /**
     * The marshalling engine.
     */
    private EventMarshallingEngine marshallingEngine;

    /**
     * Set the marshalling engine.
     *
     * @param marshallingEngine the marshalling engine
     */
    public void setMarshallingEngine(EventMarshallingEngine marshallingEngine) {
        this.marshallingEngine = marshallingEngine;
    }

    /**
     * Post a license event to the running license service if any
     *
     * @param event the event to post
     * @param multicastAddress the address to which the event will be posted
     * @throws IOException if an IO issue occurs sending the event
     */
    public void postEvent(LicenseEvent event, InetSocketAddress multicastAddress)
            throws IOException {

        ByteBuffer buffer = marshal(event);

        DatagramPacket packet = newPacket(buffer, multicastAddress);

        // A fresh socket per post, closed in finally even when send throws, so no socket outlives
        // the call.
        MulticastSocket socket = newMulticastSocket();
        try {
            socket.send(packet);

            if (log.isDebugEnabled()) {
                log.debug("Sent event " + event.getClass().getSimpleName()
                    + " to " + multicastAddress);
            }
        } finally {
            socket.close();
        }
    }

    /**
     * Marshal the event.
     *
     * @param event the event
     * @return a byte buffer with the marshalled data
     * @throws EventMarshallingException if there is an issue marshalling
     */
    protected ByteBuffer marshal(LicenseEvent event)
            throws EventMarshallingException {

        EventMarshallingEngine engine = getMarshallingEngine();
        if (engine == null) {
            // Unchecked, unlike the size failure below, because a missing engine is a setup error
            // and not an IO problem.
            throw new IllegalStateException("marshallingEngine not set");
        }

        ByteBuffer buffer = engine.marshal(event);
        int length = buffer.remaining();
        // The receiver allocates exactly MAX_PACKET_SIZE bytes per datagram, and a larger datagram
        // would be truncated on receipt. Rejecting it here keeps truncated events off the wire.
        if (length > LicenseEventServer.MAX_PACKET_SIZE) {
            throw new EventMarshallingException(
                    "Marshalled event too large: " + length + " bytes");
        }

        return buffer;
    }

    /**
     * Create a new packet for the event.
     *
     * @param buffer the buffer with the serialized event
     * @param multicastAddress the address to which to send the event
     * @return the new packet
     */
    protected DatagramPacket newPacket(ByteBuffer buffer, InetSocketAddress multicastAddress) {
        byte[] array = buffer.array();
        DatagramPacket packet = new DatagramPacket(array, array.length);
        // The destination travels on the packet, so the socket needs no connect or bind to a
        // group.
        packet.setSocketAddress(multicastAddress);
        return packet;
    }

    /**
     * Create a new multicast socket for sending the event.
     *
     * @return the new socket
     * @throws IOException if a multicast socket cannot be created
     */
    protected MulticastSocket newMulticastSocket() throws IOException {
        // An unbound MulticastSocket takes an ephemeral port, which is enough for sending.
        // Subclasses can override this to supply another socket.
        return new MulticastSocket();
    }


    /**
     * Getter for marshalling engine.
     * @return engine
     */
    public EventMarshallingEngine getMarshallingEngine() {
        return marshallingEngine;
    }

    /**
     * Creates a new marshaller support instance.
     *
     * @return a new marshaller support instance
     */
    protected MarshallerSupport newMarshallerSupport() {
        return new MarshallerSupport();
    }
}
