package com.torrotix.codestation2.common.aggregate;

import java.io.File;

/**
 * One file or directory stored in an Aggregate: its meta data and where its content lies in the
 * aggregate's data file. Changes made through the setters while the item belongs to an open
 * AggregateWriter's table are saved when the writer is closed.
 */
public class AggregateItem {
    public static final int FILE = 1;
    public static final int DIRECTORY = 2;

    private final AggregateItemMeta meta;

    /** offset of the content in the data file it was read from or written to */
    long offset;
    long length;

    /** true while the content is in the writer's scratch file rather than the data file */
    boolean pending;

    AggregateItem(AggregateItemMeta meta, long offset, long length) {
        this.meta = meta;
        this.offset = offset;
        this.length = length;
    }

    public AggregateItemMeta getMeta() {
        return meta;
    }

    public int getType() {
        return meta.getType();
    }

    /**
     * @return the path in the set, starting with "/", for example "/lib/a.jar"
     */
    public String getPath() {
        return meta.getPath();
    }

    /**
     * @return the content length in bytes; 0 for a directory
     */
    public long getLength() {
        return length;
    }

    public long getLastModified() {
        return meta.getLastModified();
    }

    public void setLastModified(long lastModified) {
        meta.setLastModified(lastModified);
    }

    /**
     * @return the digest as "ALGORITHM{hex}", or null when none was taken
     */
    public String getHash() {
        return meta.getHash();
    }

    public void setHash(String hash) {
        meta.setHash(hash);
    }

    public void setUnixUser(String user) {
        meta.setUnixUser(user);
    }

    public void setUnixGroup(String group) {
        meta.setUnixGroup(group);
    }

    public void setUnixMode(int mode) {
        meta.setUnixMode(mode);
    }

    /**
     * @param baseDir the directory the set is extracted into
     * @return where this item goes under baseDir
     */
    public File toFile(File baseDir) {
        return new File(baseDir, getPath().substring(1));
    }

    @Override
    public String toString() {
        return getPath();
    }
}
