/*
 * Writes several sub-streams one after another onto a single sink and separates them with
 * multipart-style delimiters built from a boundary, which is random unless one is passed in. The
 * constructor writes the opening delimiter. Each newStream call that replaces a sub-stream writes
 * a body delimiter, and close writes the closing delimiter and closes the sink. The
 * package-private write methods forward bytes to the sink. Any failed write closes the sink and
 * sets the shared closed flag, so later newStream calls throw. currentStream holds the one open
 * sub-stream, and only newStream and close retire it.
 */
package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Creates a stream of output streams. Each one is delimited by the boundary in
 * which the StreamOfOutputStreams uses to create the delimited sub-streams.
 */
public class StreamOfOutputStreams {
    private static final Logger log = Logger.getLogger(StreamOfOutputStreams.class);

    /**
     * Shared by every instance; newBoundary is synchronized so that the builders which draw from
     * this generator use it one at a time.
     */
    private static final SecureRandom random;

    private static final char DASH = '-'; // 0x2D;
    private static final char LF = '\n';
    private static final char CR = '\r';

    private final Boundary boundary;
    private final OutputStream sink;

    private OutputSubStream currentStream;
    private boolean closed;

    static {
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            // initCause returns Throwable, so the cast restores the ExceptionInInitializerError
            // type that the static block must throw.
            throw (ExceptionInInitializerError) new ExceptionInInitializerError(
                    "Random generator algorithm unavailable").initCause(e);
        }
    }

    private static synchronized Boundary newBoundary() throws IOException {
        BoundaryBuilder builder = new BoundaryBuilder(random);
        return builder.newBoundary();
    }

    public StreamOfOutputStreams(OutputStream sink) throws IOException {
        // Each instance made this way gets its own fresh boundary.
        this(sink, newBoundary());
    }

    /**
     * Constructor that takes an explicit boundary.
     */
    StreamOfOutputStreams(OutputStream sink, Boundary boundary)
            throws IOException {
        // Both checks run before anything is written, so a bad argument leaves the sink untouched.
        if (sink == null) throw new NullPointerException();
        if (boundary == null) throw new NullPointerException();

        this.boundary = boundary;

        this.sink = sink;
        // The sink receives "--", the boundary and CRLF at construction, even if newStream is
        // never called.
        writeOpenDelimiter();
    }

    public void close() throws IOException {
        // Repeated close calls are no-ops, and so is close after a sink failure has already set
        // closed.
        if (closed) return;
        try {
            if (currentStream != null) {
                closeCurrentStream();
            }
            // The closing delimiter is written whether or not any sub-stream was opened.
            writeCloseDelimiter();
        } finally {
            // The finally block closes the sink even when writing the closing delimiter throws.
            closeSink();
        }
    }

    public OutputStream newStream() throws IOException {
        if (closed) throw new IOException("Stream is closed");
        if (currentStream != null) {
            closeCurrentStream();
            // A body delimiter is only written between two sub-streams, so the first sub-stream's
            // bytes follow the opening delimiter directly.
            writeBodyDelimiter();
            if (log.isDebugEnabled()) {
                log.debug("Closed previous stream");
            }
        }

        startNewStream();
        return currentStream;
    }

    public OutputStream newStreamIfDirty() throws IOException {
        if (closed) throw new IOException("Stream is closed");
        // While the current sub-stream's isDirty returns false, repeated calls return the same
        // object and write no delimiter.
        if (currentStream == null || currentStream.isDirty()) {
            return newStream();
        } else {
            return currentStream;
        }
    }

    private void startNewStream() {
        currentStream = new OutputSubStream(this);
        if (log.isDebugEnabled()) {
            log.debug("Started new stream");
        }
    }

    void writeForSubStream(int b) throws IOException {
        // The ok flag closes the sink on any exception or error from write without catching it, so
        // the original failure still propagates unless closeSink itself throws.
        boolean ok = false;
        try {
            sink.write(b);
            ok = true;
            if (log.isTraceEnabled()) {
                log.trace("Wrote [" + b + "]");
            }
        } finally {
            if (!ok) sinkBroken();
        }
    }

    void writeForSubStream(byte[] array) throws IOException {
        boolean ok = false;
        try {
            sink.write(array);
            ok = true;
            if (log.isTraceEnabled()) {
                log.trace("Wrote " + Arrays.toString(array));
            }
        } finally {
            if (!ok) sinkBroken();
        }
    }

    void writeSubStream(byte[] array, int offset, int length)
            throws IOException {
        boolean ok = false;
        try {
            sink.write(array, offset, length);
            ok = true;
            if (log.isTraceEnabled()) {
                // The slice is copied only when trace logging is on, so normal writes cost no
                // extra allocation.
                byte[] copy = new byte[length];
                System.arraycopy(array, offset, copy, 0, length);
                log.trace("Wrote [" + Arrays.toString(copy) + "]");
            }
        } finally {
            if (!ok) sinkBroken();
        }
    }

    private void closeCurrentStream() {
        // setClosed is called on the old sub-stream before it is replaced, and the field keeps
        // pointing at it until startNewStream runs.
        currentStream.setClosed();
        if (log.isDebugEnabled()) {
            log.debug("Current sub-stream closed");
        }
    }

    private void sinkBroken() throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Sink broken");
        }
        closeSink();
    }

    private void closeSink() throws IOException {
        // The flag is set before sink.close, so the object counts as closed even if closing the
        // sink throws.
        closed = true;
        sink.close();
        if (log.isDebugEnabled()) {
            log.debug("Sink closed");
        }
    }

    private void writeOpenDelimiter() throws IOException {
        writeDashes();
        writeBoundary();
        writeCrLf();
        if (log.isDebugEnabled()) {
            log.debug("Wrote open delimiter");
        }
    }

    /**
     * Produces CRLF, "--", the boundary and CRLF, which ends the previous body and starts the next
     * one.
     */
    private void writeBodyDelimiter() throws IOException {
        writeCrLf();
        writeDashes();
        writeBoundary();
        writeCrLf();
        if (log.isDebugEnabled()) {
            log.debug("Wrote body delimiter");
        }
    }

    private void writeBoundary() throws IOException {
        boundary.write(sink);
        if (log.isTraceEnabled()) {
            log.trace("Wrote boundary " + boundary);
        }
    }

    /**
     * Produces CRLF, "--", the boundary and "--", with no trailing CRLF.
     */
    private void writeCloseDelimiter() throws IOException {
        writeCrLf();
        writeDashes();
        writeBoundary();
        writeDashes();
        if (log.isDebugEnabled()) {
            log.debug("Wrote close delimiter");
        }
    }

    private void writeDashes() throws IOException {
        // write(int) keeps the low eight bits, so each char goes out as one byte.
        sink.write(DASH);
        sink.write(DASH);
        if (log.isTraceEnabled()) {
            log.trace("Wrote '--'");
        }
    }

    private void writeCrLf() throws IOException {
        sink.write(CR);
        sink.write(LF);
        if (log.isTraceEnabled()) {
            log.trace("Wrote CRLF");
        }
    }
}
