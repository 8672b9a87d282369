package com.torrotix.anthill3.services.license.events;

import com.torrotix.anthill3.services.license.eventserver.EventMarshallingException;
import com.torrotix.anthill3.services.license.eventserver.LicenseEvent;

import java.nio.ByteBuffer;

/**
 * Interface for a class that marshals a single type of event to a packet.
 */
public interface EventMarshaller {

    /**
     * Marshal the event to the network.
     *
     * @param theEvent The event to marshal.
     *
     * @return The marshalled portion of the packet.
     */
    public ByteBuffer[] marshal(LicenseEvent theEvent) throws EventMarshallingException;

    /**
     * Unmarshal an event from the network packet.
     *
     * @param theBuffer The packet buffer, positioned immediately after the event code and ready for reading.
     *
     * @return The event reconstituted from the network packet.
     */
    public LicenseEvent unmarshal(ByteBuffer theBuffer) throws EventMarshallingException;

    /**
     * @return The event code that uniquely identifies this event type.
     */
    public short getEventCode();

    /**
     * @return The class of event that this marshaler handles.
     */
    public Class<? extends LicenseEvent> getTargetClass();


}
