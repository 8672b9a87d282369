/*
 * Fans one output out to several streams that are fixed at construction. Writes go to each stream
 * in array order and stop at the first exception. flush and close try every stream and keep only
 * the first exception.
 */
package com.torrotix.commons.logfile.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to each of the given streams (null ones are skipped). flush and close go to
 * all of them; the first failure is thrown after all were tried.
 */
public class SplittingOutputStream extends OutputStream {

    private final OutputStream[] streams;

    public SplittingOutputStream(OutputStream... streams) {
        // Cloning copies the array, so later changes to the caller's array do not alter the
        // targets; the streams themselves are shared.
        this.streams = streams.clone();
    }

    @Override
    public void write(int b)
    throws IOException {
        // An exception from one stream propagates at once, so streams after it miss that byte.
        for (OutputStream out : streams) {
            if (out != null) {
                out.write(b);
            }
        }
    }

    @Override
    public void write(byte[] b, int off, int len)
    throws IOException {
        for (OutputStream out : streams) {
            if (out != null) {
                out.write(b, off, len);
            }
        }
    }

    @Override
    public void flush()
    throws IOException {
        IOException failure = null;
        for (OutputStream out : streams) {
            try {
                if (out != null) {
                    out.flush();
                }
            }
            catch (IOException e) {
                // Later exceptions are dropped in favour of the first one.
                failure = failure == null ? e : failure;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public void close()
    throws IOException {
        // Every stream gets its close attempt even after one fails, so none is left open because
        // an earlier one failed.
        IOException failure = null;
        for (OutputStream out : streams) {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                failure = failure == null ? e : failure;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
