package com.torrotix.commons.util.zipwriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.torrotix.commons.util.unix.UnixPermissions;

/**
 * An entry to write into a zip archive: its path, modification time (null: now) and attributes
 * such as UnixPermissions (collections of attributes may be nested).
 */
public abstract class ZipContentItem {

    private final String path;
    private final Long lastModified;
    private final List<Object> attributes = new ArrayList<Object>();

    protected ZipContentItem(String path, Long lastModified, Collection<?> attributes) {
        if (path == null) {
            throw new NullPointerException("path");
        }
        this.path = path;
        this.lastModified = lastModified;
        if (attributes != null) {
            flatten(attributes, this.attributes);
        }
    }

    private static void flatten(Collection<?> items, List<Object> result) {
        for (Object item : items) {
            if (item instanceof Collection) {
                flatten((Collection<?>) item, result);
            }
            else if (item != null) {
                result.add(item);
            }
        }
    }

    public String getPath() {
        return path;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public List<Object> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    /**
     * The Unix permissions among the attributes, or null.
     */
    public UnixPermissions getUnixPermissions() {
        for (Object attribute : attributes) {
            if (attribute instanceof UnixPermissions) {
                return (UnixPermissions) attribute;
            }
        }
        return null;
    }
}
