package com.torrotix.commons.util.externalsort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes records of one kind on streams; closing the reader or writer closes the
 * stream.
 */
public interface RecordIOFactory<T> {
    RecordReader<T> newReader(InputStream in)
    throws IOException;

    RecordWriter<T> newWriter(OutputStream out)
    throws IOException;
}
