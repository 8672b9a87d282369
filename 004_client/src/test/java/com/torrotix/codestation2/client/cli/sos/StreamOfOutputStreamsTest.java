/*
 * Writes parts through StreamOfOutputStreams into an in-memory sink and splits the bytes back
 * apart, using the boundary taken from the output's own first line. Because of this the tests
 * never need to know the random boundary in advance.
 */
package com.torrotix.codestation2.client.cli.sos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StreamOfOutputStreamsTest {

    /** Splits a stream of streams back into its parts by the boundary of its opening line. */
    private static String[] split(String all) {
        // The output opens with two dashes and the boundary, up to the first CRLF. For example,
        // --XYZ\r\na\r\n--XYZ-- gives the boundary XYZ and the body a.
        String boundary = all.substring(2, all.indexOf("\r\n"));
        String body = all.substring(all.indexOf("\r\n") + 2, all.length() - ("\r\n--" + boundary + "--").length());
        assertTrue(all, all.endsWith("\r\n--" + boundary + "--"));
        // A limit of -1 keeps trailing empty parts, so an empty last sub-stream still shows up as
        // a part.
        return body.split("\r\n--" + boundary + "\r\n", -1);
    }

    @Test
    public void partsSplitBackByTheirBoundary() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        StreamOfOutputStreams streams = new StreamOfOutputStreams(sink);

        OutputStream first = streams.newStream();
        first.write("first part".getBytes(StandardCharsets.US_ASCII));
        OutputStream second = streams.newStreamIfDirty();
        second.write('x');
        OutputStream third = streams.newStream();
        byte[] data = "--third\r\n".getBytes(StandardCharsets.US_ASCII);
        // Skipping the two leading dashes makes the part third\r\n, which ends in CRLF without
        // forming a boundary; this also covers the offset write.
        third.write(data, 2, data.length - 2);
        streams.close();

        String[] parts = split(new String(sink.toByteArray(), StandardCharsets.US_ASCII));
        assertArrayEquals(new String[] {"first part", "x", "third\r\n"}, parts);
    }

    @Test
    public void newStreamIfDirtyReusesAnUntouchedStream() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        StreamOfOutputStreams streams = new StreamOfOutputStreams(sink);
        OutputStream first = streams.newStream();
        // Nothing has been written yet, so the same sub-stream is handed back and no new part
        // starts.
        assertTrue(first == streams.newStreamIfDirty());
        first.write('a');
        streams.close();
        assertArrayEquals(new String[] {"a"}, split(new String(sink.toByteArray(), StandardCharsets.US_ASCII)));
    }

    @Test
    public void closingTwiceIsHarmless() throws Exception {
        // This sink throws on any write after close, so a second close that wrote the closing
        // boundary again would fail the test.
        OutputStream sink = new OutputStream() {
            private boolean shut;

            @Override
            public void write(int b) throws IOException {
                if (shut) throw new IOException("Sink is closed");
            }

            @Override
            public void close() {
                shut = true;
            }
        };
        StreamOfOutputStreams streams = new StreamOfOutputStreams(sink);
        streams.close();
        streams.close();
    }
}
