package com.torrotix.commons.util.externalsort;

import java.io.IOException;

/**
 * Reads records one by one.
 */
public interface RecordReader<T> {
    /**
     * The next record, or null at the end.
     */
    T read()
    throws IOException;

    void close()
    throws IOException;
}
