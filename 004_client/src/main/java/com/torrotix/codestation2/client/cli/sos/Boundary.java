package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The MIME-style boundary text that separates the sub-streams of a {@link StreamOfOutputStreams}.
 */
final class Boundary {
    private final byte[] bytes;

    Boundary(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    void write(OutputStream out) throws IOException {
        out.write(bytes);
    }

    @Override
    public String toString() {
        return new String(bytes, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
