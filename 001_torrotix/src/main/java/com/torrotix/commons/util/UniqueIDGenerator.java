package com.torrotix.commons.util;

import java.util.UUID;

/**
 * Identifiers that are unique across processes and machines.
 */
public final class UniqueIDGenerator {

    private UniqueIDGenerator() {
    }

    /**
     * A new random identifier, as 32 hex digits.
     */
    public static String getNextID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
