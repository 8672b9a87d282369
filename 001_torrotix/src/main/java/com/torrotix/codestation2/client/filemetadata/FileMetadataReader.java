/*
 * Reads a UTF-8 file metadata stream line by line and turns each entry line into a TypedFile.
 * Blank lines and lines starting with "#" are skipped. Each other line must split into exactly six
 * tab separated fields, which FileMetadataFormat.unescape decodes. Callers loop on moveNext() and
 * read each entry with current(), which fails unless the last moveNext() returned true.
 */
package com.torrotix.codestation2.client.filemetadata;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;

/**
 * Reads the entries of a file metadata stream written by FileMetadataWriter:
 * <pre>
 * while (reader.moveNext()) { TypedFile f = reader.current(); ... }
 * </pre>
 */
public class FileMetadataReader implements Closeable {
    private final BufferedReader in;
    private TypedFile current;
    /**
     * Counts every line read, skipped ones included, so error messages give the line's real
     * position in the stream.
     */
    private int lineNumber = 0;

    public FileMetadataReader(InputStream in) throws IOException {
        this.in = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    }

    /**
     * Advances to the next entry.
     *
     * @return false when there are no more entries
     * @throws IOException for a malformed entry
     */
    public boolean moveNext() throws IOException {
        // Cleared first so that current() throws once moveNext() has returned false.
        current = null;
        String line;
        while ((line = in.readLine()) != null) {
            lineNumber++;
            // The header line written by FileMetadataWriter starts with "#", so it is skipped like
            // any comment and its version is not checked.
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            current = parse(line);
            return true;
        }
        return false;
    }

    /**
     * @return the entry moveNext() advanced to
     */
    public TypedFile current() {
        if (current == null) {
            throw new IllegalStateException("No current entry");
        }
        return current;
    }

    private TypedFile parse(String line) throws IOException {
        // The limit of -1 keeps trailing empty fields, so "REGULAR\t/a\t-\t-\t-\t" still gives six
        // fields, the last an empty group rather than an absent one.
        String[] fields = line.split("\t", -1);
        if (fields.length != 6) {
            throw new IOException("Malformed file metadata on line " + lineNumber + ": " + line);
        }
        try {
            FileType type = FileType.valueOf(fields[0]);
            String path = FileMetadataFormat.unescape(fields[1]);
            String link = FileMetadataFormat.unescape(fields[2]);
            String mode = FileMetadataFormat.unescape(fields[3]);
            String user = FileMetadataFormat.unescape(fields[4]);
            String group = FileMetadataFormat.unescape(fields[5]);
            // Three absent permission fields mean the writer found no UnixPermissions view, so
            // none is attached.
            if (mode == null && user == null && group == null) {
                return new TypedFile(path, type, link, null);
            }
            UnixPermissions perms =
                    new UnixPermissions(mode == null ? -1 : Integer.parseInt(mode, 8), user, group);
            return new TypedFile(path, type, link, Collections.singletonList(perms));
        }
        catch (IllegalArgumentException e) {
            throw (IOException) new IOException("Malformed file metadata on line " + lineNumber
                    + ": " + line).initCause(e);
        }
    }

    public void close() throws IOException {
        in.close();
    }
}
