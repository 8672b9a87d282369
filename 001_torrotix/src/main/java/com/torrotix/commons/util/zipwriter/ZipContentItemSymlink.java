package com.torrotix.commons.util.zipwriter;

import java.util.Collections;

/**
 * A symbolic link entry (stored the Unix way: link mode, target path as content).
 */
public class ZipContentItemSymlink extends ZipContentItem {

    private final String linkPath;

    public ZipContentItemSymlink(String path, String linkPath, Long lastModified) {
        super(path, lastModified, Collections.emptyList());
        if (linkPath == null) {
            throw new NullPointerException("linkPath");
        }
        this.linkPath = linkPath;
    }

    public String getLinkPath() {
        return linkPath;
    }
}
