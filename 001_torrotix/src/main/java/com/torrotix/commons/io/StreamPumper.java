package com.torrotix.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Copies streams.
 */
public final class StreamPumper {

    private StreamPumper() {
    }

    /**
     * Copies the rest of the input to the output and flushes it; neither is closed. Returns the
     * number of bytes copied.
     */
    public static long pump(InputStream in, OutputStream out)
    throws IOException {
        long result = IOUtils.copyLarge(in, out);
        out.flush();
        return result;
    }
}
