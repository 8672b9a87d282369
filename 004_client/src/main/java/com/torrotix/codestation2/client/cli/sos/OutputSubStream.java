package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One sub-stream of a {@link StreamOfOutputStreams}: its bytes go to the shared sink until the
 * next sub-stream starts.
 */
class OutputSubStream extends OutputStream {
    private final StreamOfOutputStreams parent;

    private boolean dirty;
    private boolean closed;

    OutputSubStream(StreamOfOutputStreams parent) {
        this.parent = parent;
    }

    boolean isDirty() {
        return dirty;
    }

    void setClosed() {
        closed = true;
    }

    @Override
    public void write(int b) throws IOException {
        checkOpen();
        dirty = true;
        parent.writeForSubStream(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        checkOpen();
        dirty = true;
        parent.writeForSubStream(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        checkOpen();
        dirty = true;
        parent.writeSubStream(b, off, len);
    }

    /**
     * Closing a sub-stream leaves the sink open: the next sub-stream or the parent's close ends it.
     */
    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Sub-stream is closed");
        }
    }
}
