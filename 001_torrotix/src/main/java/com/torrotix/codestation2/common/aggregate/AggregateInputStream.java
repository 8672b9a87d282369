/*
 * Streams the content of one aggregate item out of a data file that may be shared with other
 * streams. Each stream keeps its own position and remaining byte count, and it moves the file
 * pointer to its own position before every read. A directory starts with nothing remaining, so it
 * reads as empty at once and never touches the file. Closing the stream only blocks further reads
 * and leaves the file open.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * The content of one aggregate item, as returned by AggregateReader.read(). A directory has no
 * content. Closing it does not close the reader.
 */
public class AggregateInputStream extends InputStream {
    private final AggregateItem item;
    private final RandomAccessFile data;
    private long position;
    private long remaining;
    private boolean closed = false;

    AggregateInputStream(AggregateItem item, RandomAccessFile data) {
        this.item = item;
        this.data = data;
        this.position = item.offset;
        // A directory gets 0 here, so the first read returns -1 without using data.
        this.remaining = item.getType() == AggregateItem.FILE ? item.getLength() : 0;
    }

    public AggregateItem getItem() {
        return item;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // The mask maps the byte to 0..255, so a stored 0xFF is not confused with the
        // end-of-stream value -1.
        return n == -1 ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        if (remaining <= 0) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        // The seek is needed on every call because another stream over the same file may have
        // moved the shared pointer.
        data.seek(position);
        // Capping at remaining keeps the read from running into the next item's bytes.
        int n = data.read(b, off, (int) Math.min(len, remaining));
        if (n == -1) {
            throw new IOException("Aggregate data ends early for " + item.getPath());
        }
        position += n;
        remaining -= n;
        return n;
    }

    @Override
    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    @Override
    public void close() {
        // Only sets the flag, because the file belongs to the reader.
        closed = true;
    }
}
