/*
 * Converts a duplicate-license event to and from its wire body: a length-prefixed UTF-8 source ID,
 * then a count-prefixed array of the duplicated license IDs as longs. The engine wraps the body
 * with the checksum and event code, and picks this marshaller by code 1 when reading or by exact
 * event class when writing.
 */
package com.torrotix.anthill3.services.license.events;

import com.torrotix.anthill3.services.license.eventserver.EventMarshallingException;
import com.torrotix.anthill3.services.license.eventserver.LicenseEvent;

import java.nio.ByteBuffer;

/**
 * Marshaller for LicenseDuplicateEvent objects.
 */
public class LicenseDuplicateEventMarshaller implements EventMarshaller {


    public ByteBuffer[] marshal(LicenseEvent theEvent) {
        MarshallerSupport util = this.newMarshallerSupport();
        // Passing any other event type throws ClassCastException.
        LicenseDuplicateEvent event = (LicenseDuplicateEvent) theEvent;

        // put event data into packet
        ByteBuffer sourceIdBuf = util.encodeString(event.getSourceId());
        // Null values are encoded as empty, so after a round trip the event holds "" and a
        // zero-length array instead of null.
        ByteBuffer idsBuf = util.encodeLongArray(event.getDuplicateIds());

        // return packet
        ByteBuffer[] result = { sourceIdBuf, idsBuf };
        return result;
    }


    public LicenseDuplicateEvent unmarshal(ByteBuffer theBuffer) throws EventMarshallingException {
        MarshallerSupport util = this.newMarshallerSupport();

        // pull data from packet
        String sourceId = util.decodeString(theBuffer);
        // Field order must match marshal; swapping it would read the string's length prefix as the
        // array count.
        long[] ids = util.decodeLongArray(theBuffer);

        // fill in new event object
        LicenseDuplicateEvent result = new LicenseDuplicateEvent();
        result.setSourceId(sourceId);
        result.setDuplicateIds(ids);

        return result;
    }


    public short getEventCode() {
        return LicenseDuplicateEvent.EVENT_CODE;
    }


    public Class<LicenseDuplicateEvent> getTargetClass() {
        return LicenseDuplicateEvent.class;
    }


    /**
     * Make a new MarshallerSupport object.
     * @return new MarshallerSupport object
     */
    protected MarshallerSupport newMarshallerSupport() {
        // Each call builds a fresh helper; subclasses can override this to supply a different one.
        return new MarshallerSupport();
    }

}
