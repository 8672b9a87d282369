package com.torrotix.anthill3.services.license.events;

import com.torrotix.anthill3.services.license.eventserver.EventMarshallingException;
import com.torrotix.commons.util.IO;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.zip.CRC32;

/**
 * Supporting methods for marshallers
 */
public class MarshallerSupport {

    /** Minimum number of bytes that could be used to make a valid packet. */
    public static final int MINIMUM_EVENT_LENGTH = Integer.SIZE / Byte.SIZE + Short.SIZE / Byte.SIZE;


    /**
     * Marshal a long array to wire format.
     *
     * @param longs the array (may be null)
     * @return a ByteBuffer containing the marshalled array; will be positioned at the start of the array,
     *         and limited at the end. The returned buffer should be suitable for use as-is.
     */
    public ByteBuffer encodeLongArray(long longs[]) {
        // Null is sent as a zero count, so the receiver gets an empty array, not null.
        if (longs == null) {
            longs = new long[0];
        }

        // The size is a 4-byte count plus 8 bytes per element; 3 longs need 4 + 24 = 28 bytes.
        ByteBuffer bb = ByteBuffer.allocate(
            (Integer.SIZE / Byte.SIZE) + (Long.SIZE / Byte.SIZE) * longs.length);

        // set element count and copy data
        bb.putInt(longs.length);

        // The long view has its own position and starts after the count, so bb is advanced by hand
        // past the copied longs before flip.
        LongBuffer lb = bb.asLongBuffer().put(longs);
        bb.position(bb.position() + lb.position() * (Long.SIZE / Byte.SIZE));

        // prepare for use by caller
        bb.flip();

        return bb;
    }


    /**
     * Unmarshal a long array from a ByteBuffer.
     *
     * @param bb the ByteBuffer, positioned at the start the array
     * @return the unmarshalled array. The buffer will be positioned immediately after the element count.
     *         If the array is empty, the array will have zero length.
     */
    public long[] decodeLongArray(ByteBuffer bb) {
        int longCount = bb.getInt();
        // A count larger than the remaining bytes can hold is rejected before allocating; with 20
        // bytes remaining, at most 2 longs are accepted.
        if (longCount > bb.remaining() / (Long.SIZE / Byte.SIZE)) {
            throw new BufferUnderflowException();
        }
        long[] longs = new long[longCount];
        // The longs are read through a view, so bb itself stays just after the count.
        bb.asLongBuffer().get(longs);
        return longs;
    }


    /**
     * Marshal a string to wire format.
     *
     * @param s the string (may be null)
     * @return a ByteBuffer containing the encoded string; will be positioned at the start
     *         of the string and limited at the end. The output buffer should be used as-is.
     */
    public ByteBuffer encodeString(String s) {
        if (s == null) {
            // avoid null references
            s = "";
        }
        // The length prefix is the UTF-8 byte count, not the character count.
        ByteBuffer encoded = IO.utf8().encode(s);

        // calculate encoded length
        int length = encoded.limit();

        // allocate output buffer
        ByteBuffer result = ByteBuffer.allocate((Integer.SIZE / Byte.SIZE) + length);

        // set length and copy string data
        result.putInt(length);
        result.put(encoded);

        // prepare output buffer for use by caller
        result.flip();

        return result;
    }


    /**
     * Unmarshal a string from a ByteBuffer.
     *
     * @param bb the ByteBuffer, positioned at the start the string
     * @return the unmarshalled string. The buffer will be positioned immediately after the string.
     *         If the string was null, the string will be empty (not null).
     */
    public String decodeString(ByteBuffer bb) {
        int length = bb.getInt();

        // limit returned buffer to the encoded length
        ByteBuffer encoded = (ByteBuffer) bb.slice().limit(length);

        // advance the original buffer
        bb.position(bb.position() + length);

        // convert to string
        return IO.utf8().decode(encoded).toString();
    }


    /**
     * Creates a CRC of the data between the buffer's current position and its limit.
     * The buffer's position is left unchanged.
     *
     * @param data the buffer containing the data, positioned at the start of the underlying data.
     * @return the checksum
     */
    public int checksum(ByteBuffer data) {
        final CRC32 crc = new CRC32();

        if (data.hasArray()) {
            // obtain the checksum directly from the array
            int start = data.arrayOffset() + data.position();
            int length = data.remaining();

            crc.update(data.array(), start, length);
        }
        else {
            // use a read-only buffer so we can manipulate our position to suit
            ByteBuffer readOnly = data.asReadOnlyBuffer();

            // read no more than 512 bytes at a time
            byte[] buf = new byte[512];
            int remaining = readOnly.remaining();
            while (remaining > 0) {
                int rc = Math.min(remaining, buf.length);

                readOnly.get(buf, 0, rc);
                crc.update(buf, 0, rc);

                remaining = readOnly.remaining();
            }
        }

        // CRC32 yields an unsigned 32-bit value; the cast keeps its low 32 bits, so the result may
        // be negative and is compared as an int on both sides.
        return (int) crc.getValue();
    }


    /**
     * Validates an event packet's checksum and gets the contained event code.
     * The buffer's position will be set to just after the event code.
     *
     * @param packet the data, positioned at the start
     * @return the contained event code
     */
    public short validateEventBufferAndGetEventCode(ByteBuffer packet) throws EventMarshallingException {
        // make sure length is reasonable
        int length = packet.remaining();
        // The minimum is 4 checksum bytes plus 2 event code bytes, that is 6.
        if (length < MINIMUM_EVENT_LENGTH) {
            throw new EventMarshallingException("Packet too short: " + length);
        }

        final int sumHeader = packet.getInt();
        // This covers from just after the checksum to the limit, the event code and data, matching
        // what fillEventBuffer sums; the position stays before the code.
        final int sumData = checksum(packet);

        if (sumHeader != sumData) {
            throw new EventMarshallingException("Invalid checksum: expected " + sumHeader + ", actual " + sumData);
        }

        return packet.getShort();
    }


    /**
     * Allocate a ByteBuffer sufficient to hold an entire event packet.
     * Will include space for the 4-byte checksum and 2-byte event code fields.
     *
     * @param eventData an array of ByteBuffers as returned by EventMarshaller.marshal
     * @return a zero-position, empty ByteBuffer suitable for use by fillEventBuffer()
     */
    public ByteBuffer allocateEventBuffer(ByteBuffer[] eventData) {
        // allocate space for checksum (4), event code (2), and event data
        int allocSize = Integer.SIZE / Byte.SIZE + Short.SIZE / Byte.SIZE;
        for (ByteBuffer bb: eventData) {
            // Each buffer's remaining bytes are counted, so this must run before fillEventBuffer
            // consumes them.
            allocSize += bb.remaining();
        }

        return ByteBuffer.allocate(allocSize);
    }


    /**
     * Fill in the event packet with the event code and data, and calculate the checksum.
     * The buffer's position will be unchanged; it will be set to 4 (past the checksum) in the course of filling
     * and calculating the checksum, but restored to its original position before returning.
     *
     * @param packet the buffer, positioned at the start of the empty packet. As returned by allocateEventBuffer().
     * @param eventCode the 2-byte event code
     * @param eventData the 0 or more packet ByteBuffers, as returned by EventMarshaller.marshal
     */
    public void fillEventBuffer(ByteBuffer packet, short eventCode, ByteBuffer[] eventData) {
        final int startPos = packet.position();
        final int sumPos = startPos + (Integer.SIZE / Byte.SIZE);

        // fill in checksum later, remember where it goes
        packet.position(sumPos);

        // fill in event code
        packet.putShort(eventCode);

        // fill in event data
        for (ByteBuffer bb: eventData) {
            // Each data buffer is drained by put and is empty afterwards.
            packet.put(bb);
        }

        // go back and calculate checksum
        packet.position(sumPos);

        // This sums from after the checksum to the limit, so the packet must be sized exactly, as
        // allocateEventBuffer does, or any spare bytes are summed too.
        final int crc = checksum(packet);

        // return to the beginning of the packet and fill in the checksum
        packet.position(startPos);
        packet.putInt(crc);

        // reset position to beginning of packet
        packet.position(startPos);
    }


}
