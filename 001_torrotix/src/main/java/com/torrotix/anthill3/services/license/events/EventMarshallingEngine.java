package com.torrotix.anthill3.services.license.events;

import com.torrotix.anthill3.services.license.eventserver.EventMarshallingException;
import com.torrotix.anthill3.services.license.eventserver.LicenseEvent;

import java.nio.ByteBuffer;

/**
 * Converter between event objects and their network packet form.  This class does not deal directly with the network.
 */
public class EventMarshallingEngine {


    /**
     * @param marshallerRegistry the marshallerRegistry to set
     */
    public void setMarshallerRegistry(EventMarshallerRegistry marshallerRegistry) {
        this.marshallerRegistry = marshallerRegistry;
    }


    /**
     * Marshal an event to the network.
     * @param event the event
     * @return the event packet
     * @throws EventMarshallingException
     */
    public ByteBuffer marshal(LicenseEvent event) throws EventMarshallingException {
        MarshallerSupport support = getMarshallerSupport();

        // find marshaller for this class
        EventMarshaller marshaller = getMarshaller(event.getClass());

        // do marshaller-specific work
        ByteBuffer[] buffers = marshaller.marshal(event);

        // allocate space, fill in data, update checksum
        ByteBuffer result = support.allocateEventBuffer(buffers);
        // This must follow allocateEventBuffer, because filling drains the marshaller's buffers
        // and their remaining sizes are only valid before this call.
        support.fillEventBuffer(result, marshaller.getEventCode(), buffers);

        // The packet holds a 4-byte checksum, a 2-byte event code and the event data, and is
        // returned at position 0.
        return result;
    }


    /**
     * Unmarshal an event from the network.
     * @param buffer the packet, positioned at the start of the checksum.
     * @return the unmarshalled event
     * @throws EventMarshallingException
     */
    public LicenseEvent unmarshal(ByteBuffer buffer) throws EventMarshallingException {
        MarshallerSupport support = getMarshallerSupport();

        // validate checksum and get event code
        short code = support.validateEventBufferAndGetEventCode(buffer);

        // find marshaller for this event code
        EventMarshaller marshaller = getMarshaller(code);

        // call the marshaller to unmarshal the event data
        LicenseEvent event = marshaller.unmarshal(buffer);
        // A null result is turned into a checked failure so callers never receive a null event.
        if (event == null) {
            throw new EventMarshallingException("Marshaller returned null event");
        }

        return event;
    }


    protected EventMarshaller getMarshaller(short code) throws EventMarshallingException {
        // internal method to retrieve event marshaller
        EventMarshallerRegistry registry = getMarshallerRegistry();
        // A missing registry is a setup error and is unchecked, unlike an unknown code or class,
        // which raises the checked EventMarshallingException.
        if (registry == null) {
            throw new IllegalStateException("marshallerRegistry not set");
        }

        EventMarshaller marshaller = registry.getMarshaller(code);
        if (marshaller == null) {
            throw new EventMarshallingException("No marshaller for event code: " + code);
        }

        return marshaller;
    }


    protected EventMarshaller getMarshaller(Class<? extends LicenseEvent> eventClass) throws EventMarshallingException {
        // internal method to retrieve event marshaller
        EventMarshallerRegistry registry = getMarshallerRegistry();
        if (registry == null) {
            throw new IllegalStateException("marshallerRegistry not set");
        }

        EventMarshaller marshaller = registry.getMarshaller(eventClass);
        if (marshaller == null) {
            throw new EventMarshallingException("No marshaller for event class: " + eventClass.getName());
        }

        return marshaller;
    }



    protected void setMarshallerSupport(MarshallerSupport marshallerSupport) {
        this.marshallerSupport = marshallerSupport;
    }


    /**
     * @return the marshallerSupport
     */
    protected MarshallerSupport getMarshallerSupport() {
        return this.marshallerSupport;
    }
    private MarshallerSupport marshallerSupport = new MarshallerSupport();


    protected EventMarshallerRegistry getMarshallerRegistry() {
        return this.marshallerRegistry;
    }
    private EventMarshallerRegistry marshallerRegistry;

}
