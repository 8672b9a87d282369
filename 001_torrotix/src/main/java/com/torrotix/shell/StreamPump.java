package com.torrotix.shell;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Copies an input stream to an output stream until the input ends, either on the calling thread
 * (pump) or on a thread of its own (pumpAsynchronously, then waitForCompletion). The output is
 * flushed after each read and is never closed.
 */
public class StreamPump {

    private static final Logger log = Logger.getLogger(StreamPump.class);

    private final InputStream in;
    private final OutputStream out;
    private Thread thread = null;
    private IOException failure = null;

    public StreamPump(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /**
     * Copies until the input ends, then closes the input.
     */
    public void pump() throws IOException {
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                out.flush();
            }
        }
        finally {
            in.close();
        }
    }

    /**
     * Starts copying on a daemon thread of its own.
     */
    public synchronized void pumpAsynchronously() {
        if (thread != null) {
            throw new IllegalStateException("The pump is already running");
        }
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    pump();
                }
                catch (IOException e) {
                    log.debug("Stream pump stopped: " + e.getMessage(), e);
                    failure = e;
                }
            }
        }, "StreamPump");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Waits for an asynchronous pump to reach the end of its input.
     * @throws IOException if copying failed
     */
    public void waitForCompletion() throws InterruptedException, IOException {
        Thread t;
        synchronized (this) {
            t = thread;
        }
        if (t != null) {
            t.join();
        }
        if (failure != null) {
            throw failure;
        }
    }
}
