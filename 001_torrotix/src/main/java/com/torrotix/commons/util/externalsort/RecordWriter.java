package com.torrotix.commons.util.externalsort;

import java.io.IOException;

/**
 * Writes records one by one.
 */
public interface RecordWriter<T> {
    void write(T record)
    throws IOException;

    void close()
    throws IOException;
}
