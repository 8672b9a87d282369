/*
 * Converts a license announce event to and from its wire body: the source ID as a length-prefixed
 * UTF-8 string, then the license IDs as a count-prefixed array of longs. The engine adds the
 * checksum and event code around this body, and finds this marshaller by code 0 when reading or by
 * exact event class when writing.
 */
package com.torrotix.anthill3.services.license.events;

import com.torrotix.anthill3.services.license.eventserver.EventMarshallingException;
import com.torrotix.anthill3.services.license.eventserver.LicenseEvent;

import java.nio.ByteBuffer;

/**
 * Marshaller for LicenseAnnounceEvent objects.
 */
public class LicenseAnnounceEventMarshaller implements EventMarshaller {

    public ByteBuffer[] marshal(LicenseEvent theEvent) {
        MarshallerSupport util = this.newMarshallerSupport();
        // Any other event type fails here with ClassCastException.
        LicenseAnnounceEvent event = (LicenseAnnounceEvent) theEvent;

        // put event data into packet
        ByteBuffer sourceIdBuf = util.encodeString(event.getSourceId());
        // A null source ID or ID array is written as empty, so it comes back as "" or a
        // zero-length array.
        ByteBuffer idsBuf = util.encodeLongArray(event.getLicenseIds());

        // return packet
        ByteBuffer[] result = { sourceIdBuf, idsBuf };
        return result;
    }


    public LicenseAnnounceEvent unmarshal(ByteBuffer theBuffer) throws EventMarshallingException {
        MarshallerSupport util = this.newMarshallerSupport();

        // pull data from packet
        String sourceId = util.decodeString(theBuffer);
        // Reads in the same order marshal wrote: string first, then array.
        long[] ids = util.decodeLongArray(theBuffer);

        // fill in new event object
        LicenseAnnounceEvent result = new LicenseAnnounceEvent();
        result.setSourceId(sourceId);
        result.setLicenseIds(ids);

        return result;
    }


    public short getEventCode() {
        return LicenseAnnounceEvent.EVENT_CODE;
    }


    public Class<LicenseAnnounceEvent> getTargetClass() {
        return LicenseAnnounceEvent.class;
    }


    /**
     * Make a new MarshallerSupport object.
     * @return new MarshallerSupport object
     */
    protected MarshallerSupport newMarshallerSupport() {
        return new MarshallerSupport();
    }


}
