/*
 * Turns each ZipContentItem into one zip entry on a ZipArchiveOutputStream the caller owns.
 * writeItem builds the entry name and time, picks a Unix mode by the kind of item, then writes any
 * content and closes the entry. Neither the zip stream nor the item's content stream is closed
 * here, so a caller can write many items in turn and finish the archive itself.
 */
package com.torrotix.commons.util.zipwriter;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.compress.archivers.zip.UnixStat;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;

import com.torrotix.commons.util.unix.UnixPermissions;

/**
 * Writes ZipContentItems as zip entries, with Unix modes where known: directories get a trailing
 * "/" and symbolic links the link mode with the target path as content.
 */
public class ZipItemWriter {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public ZipItemWriter() {
    }

    public void writeItem(ZipArchiveOutputStream zip, ZipContentItem item)
    throws IOException {
        String name = item.getPath();
        boolean directory = item instanceof ZipContentItemDirectory;
        // Zip readers tell a directory by its trailing slash: "docs" becomes "docs/", while
        // "docs/" is left as it is.
        if (directory && !name.endsWith("/")) {
            name = name + "/";
        }
        ZipArchiveEntry entry = new ZipArchiveEntry(name);
        // Without a known time the current time is used, so writing the same items twice can give
        // different timestamps.
        entry.setTime(item.getLastModified() != null ? item.getLastModified().longValue() : System.currentTimeMillis());

        UnixPermissions permissions = item.getUnixPermissions();
        if (item instanceof ZipContentItemSymlink) {
            entry.setUnixMode(UnixStat.LINK_FLAG | UnixStat.DEFAULT_LINK_PERM);
        }
        else if (directory) {
            // A directory without permissions gets the default directory mode; a plain file
            // without permissions has no Unix mode set at all.
            entry.setUnixMode(UnixStat.DIR_FLAG | (permissions != null ? permissions.getMode() : UnixStat.DEFAULT_DIR_PERM));
        }
        else if (permissions != null) {
            entry.setUnixMode(UnixStat.FILE_FLAG | permissions.getMode());
        }

        zip.putArchiveEntry(entry);
        // Directories write no bytes. closeArchiveEntry still has to run for every item before the
        // next putArchiveEntry.
        if (item instanceof ZipContentItemSymlink) {
            zip.write(((ZipContentItemSymlink) item).getLinkPath().getBytes(UTF8));
        }
        else if (item instanceof ZipContentItemFileStream) {
            IOUtils.copyLarge(((ZipContentItemFileStream) item).getContent(), zip);
        }
        zip.closeArchiveEntry();
    }
}
