package com.torrotix.commons.util;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Converts UUIDs to and from their 16-byte form (most significant bits first, big-endian).
 */
public class UUIDUtil {

    public UUIDUtil() {
    }

    public byte[] toByteArray(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return buffer.array();
    }
}
