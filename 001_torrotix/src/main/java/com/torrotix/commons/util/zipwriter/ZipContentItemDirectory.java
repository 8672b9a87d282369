/*
 * A directory entry for a zip archive, adding nothing to the path, time and attributes that
 * ZipContentItem keeps.
 */
package com.torrotix.commons.util.zipwriter;

import java.util.Collection;

/**
 * A directory entry.
 */
public class ZipContentItemDirectory extends ZipContentItem {

    public ZipContentItemDirectory(String path, Long lastModified, Collection<?> attributes) {
        super(path, lastModified, attributes);
    }
}
