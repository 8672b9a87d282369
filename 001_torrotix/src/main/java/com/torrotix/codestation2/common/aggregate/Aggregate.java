package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The files of an artifact set kept as one aggregate in the set's directory: a table file
 * describing every item and a data file holding the file contents back to back. Items are read
 * with an AggregateReader and added, replaced or removed through an AggregateWriter, which
 * rewrites both files when it is closed. Callers serialise writers (the repository takes an
 * exclusive lock on the build life).
 */
public class Aggregate {
    static final String TABLE_FILE_NAME = ".aggregate-table";
    static final String DATA_FILE_NAME = ".aggregate-data";

    private static final int MAGIC = 0x41475254;
    private static final int VERSION = 1;

    private final File dir;
    private final File tempDir;

    /**
     * @param dir the directory holding the aggregate
     * @param tempDir where writers keep their scratch data; null to use dir
     */
    public Aggregate(File dir, File tempDir) {
        this.dir = dir;
        this.tempDir = tempDir;
    }

    File getTableFile() {
        return new File(dir, TABLE_FILE_NAME);
    }

    File getDataFile() {
        return new File(dir, DATA_FILE_NAME);
    }

    File getDir() {
        return dir;
    }

    File getTempDir() {
        return tempDir != null ? tempDir : dir;
    }

    /**
     * @return whether anything was ever written to this aggregate
     */
    public boolean exists() {
        return getTableFile().isFile();
    }

    /**
     * @param filter chooses the items; null for all
     * @return the stored items, empty when the aggregate does not exist
     */
    public ItemTable getTable(PathFilter filter) throws IOException {
        return readTable().filter(filter);
    }

    /**
     * Opens a reader over the chosen items, in path order.
     *
     * @param filter chooses the items; null for all
     */
    public AggregateReader openReader(PathFilter filter) throws IOException {
        return new AggregateReader(this, getTable(filter));
    }

    /**
     * Opens a writer starting from the stored items. Nothing is changed on disk until the
     * writer is closed.
     */
    public AggregateWriter openWriter() throws IOException {
        return new AggregateWriter(this, readTable());
    }

    /**
     * Removes the item at the path and, for a directory, everything below it.
     *
     * @param path a path starting with "/"
     */
    public void delete(String path) throws IOException {
        AggregateWriter writer = openWriter();
        boolean ok = false;
        try {
            writer.remove(path);
            writer.close();
            ok = true;
        }
        finally {
            if (!ok) {
                writer.abort();
            }
        }
    }

    ItemTable readTable() throws IOException {
        ItemTable table = new ItemTable();
        File tableFile = getTableFile();
        if (!tableFile.isFile()) {
            return table;
        }

        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(tableFile)));
        try {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not an aggregate table: " + tableFile);
            }
            int version = in.readInt();
            if (version != VERSION) {
                throw new IOException("Unsupported aggregate table version " + version + ": " + tableFile);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int type = in.readByte();
                String path = in.readUTF();
                long offset = in.readLong();
                long length = in.readLong();
                AggregateItemMeta meta = new AggregateItemMeta(type, path);
                meta.setLastModified(in.readLong());
                meta.setHash(readOptional(in));
                meta.setUnixUser(readOptional(in));
                meta.setUnixGroup(readOptional(in));
                meta.setUnixMode(in.readInt());
                table.put(new AggregateItem(meta, offset, length));
            }
        }
        finally {
            in.close();
        }
        return table;
    }

    void writeTable(ItemTable table, File file) throws IOException {
        int count = 0;
        for (AggregateItem item : table) {
            count++;
        }

        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(count);
            for (AggregateItem item : table) {
                AggregateItemMeta meta = item.getMeta();
                out.writeByte(meta.getType());
                out.writeUTF(meta.getPath());
                out.writeLong(item.offset);
                out.writeLong(item.length);
                out.writeLong(meta.getLastModified());
                writeOptional(out, meta.getHash());
                writeOptional(out, meta.getUnixUser());
                writeOptional(out, meta.getUnixGroup());
                out.writeInt(meta.getUnixMode());
            }
        }
        finally {
            out.close();
        }
    }

    private static String readOptional(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeOptional(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    /**
     * Puts a path in table form: forward slashes, no repeats, one leading slash and no trailing
     * slash ("dir\\sub//f.txt" becomes "/dir/sub/f.txt").
     */
    static String normalize(String path) {
        String result = path.replace('\\', '/').replaceAll("/+", "/");
        if (!result.startsWith("/")) {
            result = "/" + result;
        }
        if (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
