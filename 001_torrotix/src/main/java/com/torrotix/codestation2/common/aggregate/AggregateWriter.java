package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

/**
 * Adds, replaces and removes items of an Aggregate. New contents go to a scratch file; close()
 * writes a fresh data file holding the kept and the new contents, then the new table, and moves
 * both into place. abort() drops every change.
 */
public class AggregateWriter {
    private static final int BUFFER_SIZE = 64 * 1024;

    private final Aggregate aggregate;
    private final ItemTable table;
    private final File scratchFile;
    private final RandomAccessFile scratch;
    private boolean done = false;

    AggregateWriter(Aggregate aggregate, ItemTable table) throws IOException {
        this.aggregate = aggregate;
        this.table = table;
        File tempDir = aggregate.getTempDir();
        if (!tempDir.isDirectory() && !tempDir.mkdirs()) {
            throw new IOException("Unable to create directory " + tempDir);
        }
        this.scratchFile = File.createTempFile("aggregate", ".tmp", tempDir);
        this.scratch = new RandomAccessFile(scratchFile, "rw");
    }

    /**
     * @return the items as they will be stored, including those written so far
     */
    public ItemTable getTable() {
        return table;
    }

    /**
     * Stores an item, replacing any item at the same path. Its time stamp is the current time
     * until set otherwise.
     *
     * @param type AggregateItem.FILE or AggregateItem.DIRECTORY
     * @param path the path in the set; it is put in table form ("a\\b" becomes "/a/b")
     * @param in the content of a file; ignored for a directory
     * @param digest when not null, the content digest is taken with it and kept as the item's
     *        hash, "ALGORITHM{hex}"
     * @return the stored item
     */
    public AggregateItem write(int type, String path, InputStream in, MessageDigest digest)
            throws IOException {
        checkOpen();
        if (type != AggregateItem.FILE && type != AggregateItem.DIRECTORY) {
            throw new IllegalArgumentException("Unknown item type " + type);
        }

        AggregateItemMeta meta = new AggregateItemMeta(type, Aggregate.normalize(path));
        meta.setLastModified(System.currentTimeMillis());

        long offset = scratch.length();
        long length = 0;
        if (type == AggregateItem.FILE) {
            if (digest != null) {
                digest.reset();
            }
            scratch.seek(offset);
            byte[] buf = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buf)) != -1) {
                scratch.write(buf, 0, n);
                if (digest != null) {
                    digest.update(buf, 0, n);
                }
                length += n;
            }
            if (digest != null) {
                meta.setHash(digest.getAlgorithm() + "{" + Hex.encodeHexString(digest.digest()) + "}");
            }
        }

        AggregateItem item = new AggregateItem(meta, offset, length);
        item.pending = true;
        table.put(item);
        return item;
    }

    /**
     * Removes the item at the path and everything below it.
     */
    void remove(String path) {
        checkOpen();
        String normalized = Aggregate.normalize(path);
        List<String> doomed = new ArrayList<String>();
        for (AggregateItem item : table) {
            String p = item.getPath();
            if (p.equals(normalized) || p.startsWith(normalized.endsWith("/") ? normalized : normalized + "/")) {
                doomed.add(p);
            }
        }
        for (String p : doomed) {
            table.remove(p);
        }
    }

    /**
     * Saves the items and their contents to the aggregate.
     */
    public void close() throws IOException {
        checkOpen();
        File dir = aggregate.getDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create directory " + dir);
        }

        File newData = new File(dir, Aggregate.DATA_FILE_NAME + ".new");
        File newTable = new File(dir, Aggregate.TABLE_FILE_NAME + ".new");
        File oldDataFile = aggregate.getDataFile();
        RandomAccessFile oldData = oldDataFile.isFile() ? new RandomAccessFile(oldDataFile, "r") : null;
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(newData), BUFFER_SIZE);
            try {
                long position = 0;
                byte[] buf = new byte[BUFFER_SIZE];
                for (AggregateItem item : table) {
                    if (item.getType() != AggregateItem.FILE) {
                        item.offset = 0;
                        continue;
                    }
                    RandomAccessFile source = item.pending ? scratch : oldData;
                    if (source == null) {
                        throw new IOException("The data of " + item.getPath() + " is missing from "
                                + oldDataFile);
                    }
                    copy(source, item.offset, item.length, out, buf);
                    item.offset = position;
                    item.pending = false;
                    position += item.length;
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            if (oldData != null) {
                oldData.close();
            }
        }
        aggregate.writeTable(table, newTable);

        Files.move(newData.toPath(), oldDataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(newTable.toPath(), aggregate.getTableFile().toPath(), StandardCopyOption.REPLACE_EXISTING);

        finish();
    }

    /**
     * Drops every change made through this writer.
     */
    public void abort() throws IOException {
        if (!done) {
            finish();
        }
        new File(aggregate.getDir(), Aggregate.DATA_FILE_NAME + ".new").delete();
        new File(aggregate.getDir(), Aggregate.TABLE_FILE_NAME + ".new").delete();
    }

    private void finish() throws IOException {
        done = true;
        try {
            scratch.close();
        }
        finally {
            scratchFile.delete();
        }
    }

    private void checkOpen() {
        if (done) {
            throw new IllegalStateException("The aggregate writer is closed");
        }
    }

    private static void copy(RandomAccessFile source, long offset, long length, OutputStream out, byte[] buf)
            throws IOException {
        source.seek(offset);
        long remaining = length;
        while (remaining > 0) {
            int n = source.read(buf, 0, (int) Math.min(buf.length, remaining));
            if (n == -1) {
                throw new IOException("Aggregate data ends early");
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
    }
}
