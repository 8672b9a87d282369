/*
 * Holds an item's descriptive values; type and path are fixed when it is built, while time stamp,
 * digest, Unix user, group and mode can change later. Its setters and most getters are
 * package-private, so code outside the package changes them through AggregateItem. It implements
 * Serializable, so it can be written with Java serialization.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.Serializable;

/**
 * The descriptive part of an aggregate item: its path (always starting with "/"), its type, time
 * stamp, digest and Unix ownership and mode.
 */
public class AggregateItemMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int type;
    private final String path;
    private long lastModified;
    private String hash;
    private String unixUser;
    private String unixGroup;
    /**
     * Stays -1 until setUnixMode is called.
     */
    private int unixMode = -1;

    AggregateItemMeta(int type, String path) {
        this.type = type;
        this.path = path;
    }

    /**
     * @return AggregateItem.FILE or AggregateItem.DIRECTORY
     */
    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public long getLastModified() {
        return lastModified;
    }

    void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    String getHash() {
        return hash;
    }

    void setHash(String hash) {
        this.hash = hash;
    }

    String getUnixUser() {
        return unixUser;
    }

    void setUnixUser(String unixUser) {
        this.unixUser = unixUser;
    }

    String getUnixGroup() {
        return unixGroup;
    }

    void setUnixGroup(String unixGroup) {
        this.unixGroup = unixGroup;
    }

    int getUnixMode() {
        return unixMode;
    }

    void setUnixMode(int unixMode) {
        this.unixMode = unixMode;
    }
}
