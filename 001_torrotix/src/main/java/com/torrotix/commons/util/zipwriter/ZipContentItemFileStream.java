package com.torrotix.commons.util.zipwriter;

import java.io.InputStream;
import java.util.Collection;

/**
 * A file entry whose content is read from a stream (not closed by the writer).
 */
public class ZipContentItemFileStream extends ZipContentItem {

    private final InputStream content;

    public ZipContentItemFileStream(String path, InputStream content, Long lastModified, Collection<?> attributes) {
        super(path, lastModified, attributes);
        if (content == null) {
            throw new NullPointerException("content");
        }
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }
}
