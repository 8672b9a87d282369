/*
 * Produces ZIP archives for an artifact set. Each ArchiveItem becomes a file, symlink or directory
 * content item, and a single ZipItemWriter owned by the builder writes it into the
 * ZipArchiveOutputStream that createArchiveStream returned. writeItem casts its stream argument,
 * so it must receive that stream.
 */
package com.torrotix.codestation2.server.archivers;

import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.unix.UnixPermissions;
import com.torrotix.commons.util.zipwriter.ZipContentItem;
import com.torrotix.commons.util.zipwriter.ZipContentItemDirectory;
import com.torrotix.commons.util.zipwriter.ZipContentItemFileStream;
import com.torrotix.commons.util.zipwriter.ZipContentItemSymlink;
import com.torrotix.commons.util.zipwriter.ZipItemWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipBuilder extends ArchiveBuilder {

    /**
     * The same name RawArtifactStreamBuilder gives its trailing directory-timestamp entry.
     */
    protected static final String FILE_TIMESTAMP_INFO_FILE_NAME = "..file-timestamp-info..";
    
    protected static final String SPECIAL_FILE_INFO_FILE_NAME = "...torrotix-special-file-info";
    protected static final String MANIFEST_FILE_INFO_FILE_NAME = ".ahs.manifest";
    
    private final ZipItemWriter itemWriter;

    
    public ZipBuilder(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            CodestationRepositoryFileHelper helper) throws IOException {
        
        super(life, set, helper);
        // One writer per builder instance, shared by every writeItem call.
        this.itemWriter = new ZipItemWriter();
    }

    @Override
    protected OutputStream createArchiveStream(
            OutputStream out) {

        return new ZipArchiveOutputStream(out);
    }

    @Override
    protected void writeItem(
            ArchiveItem item, 
            InputStream content,
            OutputStream out) throws IOException {
        
        ZipArchiveOutputStream zip = (ZipArchiveOutputStream) out;
        
        String path = item.getPath();
        String linkPath = item.getLinkpath();
        FileType fileType = item.getFileType();
        Long lastModified = item.getLastModified();
        
        // Permissions go in as a set that stays empty when the item has none.
        Set<Object> perms = new HashSet<Object>();
        UnixPermissions unixPerms = item.getPermissions();
        if (unixPerms != null) {
            perms.add(unixPerms);
        }
        String normalizedPath = normalizeArchivePath(path, fileType == FileType.DIRECTORY);
        
        ZipContentItem contentItem;
        if (fileType == FileType.REGULAR) {
            // Only regular files pass the content stream along; the writer reads it when the item
            // is written.
            contentItem = new ZipContentItemFileStream(normalizedPath, content, lastModified, perms);
        } else if (fileType == FileType.SYMLINK) {
            // Symlink items carry the link target and time but neither permissions nor content.
            contentItem = new ZipContentItemSymlink(normalizedPath, linkPath, lastModified);
        } else if (fileType == FileType.DIRECTORY) {
            contentItem = new ZipContentItemDirectory(normalizedPath, lastModified, perms);
        } else {
            throw new IllegalArgumentException("Can not handle file of type " + fileType);
        }
        
        itemWriter.writeItem(zip, contentItem);
    }
}
