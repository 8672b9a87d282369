/*
 * Builds each 40-byte boundary by drawing every byte on its own from the 62 ASCII letters and
 * digits, using the Random passed in, so the same seed yields the same boundaries. Casting each
 * char to a byte keeps its value, since all of them are ASCII.
 */
package com.torrotix.codestation2.client.cli.sos;

import java.util.Random;

/**
 * Draws boundaries of random characters that are allowed in a MIME boundary.
 */
final class BoundaryBuilder {
    private static final char[] CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    private static final int LENGTH = 40;

    private final Random random;

    BoundaryBuilder(Random random) {
        this.random = random;
    }

    Boundary newBoundary() {
        byte[] bytes = new byte[LENGTH];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) CHARS[random.nextInt(CHARS.length)];
        }
        return new Boundary(bytes);
    }
}
