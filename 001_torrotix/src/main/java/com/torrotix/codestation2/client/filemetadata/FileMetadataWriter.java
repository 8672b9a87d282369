/*
 * Writes files to a UTF-8 file metadata stream: the header line at construction, then one line per
 * addEntry with type, path, link target, octal mode, user and group, separated by tabs. Text
 * fields are escaped through FileMetadataFormat so FileMetadataReader can split them back. Output
 * is buffered, so it may not reach the stream until close().
 */
package com.torrotix.codestation2.client.filemetadata;

import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the type, link target and Unix permissions of files to a file metadata stream (the
 * special file info kept beside the artifacts), one entry per file.
 */
public class FileMetadataWriter implements Closeable {
    private final Writer out;

    public FileMetadataWriter(OutputStream out) throws IOException {
        this.out = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        // The header is written at once, so a writer closed with no entries still leaves a stream
        // the reader reads as empty.
        this.out.write(FileMetadataFormat.HEADER);
        this.out.write('\n');
    }

    public void addEntry(TypedFile file) throws IOException {
        UnixPermissions perms = file.permissionView(UnixPermissions.class);
        StringBuilder line = new StringBuilder();
        // The enum name is written unescaped; the reader gets it back with FileType.valueOf.
        line.append(file.type().name()).append('\t');
        line.append(FileMetadataFormat.escape(file.path())).append('\t');
        line.append(FileMetadataFormat.escape(file.linkPath())).append('\t');
        // Without a UnixPermissions view, all three permission fields are written as "-".
        if (perms == null) {
            line.append(FileMetadataFormat.ABSENT).append('\t')
                .append(FileMetadataFormat.ABSENT).append('\t')
                .append(FileMetadataFormat.ABSENT);
        }
        else {
            // A negative mode is written as "-"; otherwise octal, so 493 becomes "755".
            line.append(perms.getMode() < 0 ? FileMetadataFormat.ABSENT
                    : Integer.toOctalString(perms.getMode())).append('\t');
            line.append(FileMetadataFormat.escape(perms.getUser())).append('\t');
            line.append(FileMetadataFormat.escape(perms.getGroup()));
        }
        line.append('\n');
        out.write(line.toString());
    }

    /**
     * Flushes the entries and closes the underlying stream.
     */
    public void close() throws IOException {
        out.close();
    }
}
