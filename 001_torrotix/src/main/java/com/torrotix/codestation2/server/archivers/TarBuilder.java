/*
 * Produces tar archives for an artifact set. createArchiveStream wraps the target in a
 * TarArchiveOutputStream, and writeItem turns each ArchiveItem into a regular, symlink or
 * directory entry with its time and optional mode. writeItem casts its stream argument, so it
 * needs the stream that createArchiveStream returned, or a subclass's stream that is still a
 * TarArchiveOutputStream.
 */
package com.torrotix.codestation2.server.archivers;

import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;

public class TarBuilder extends ArchiveBuilder {

    public TarBuilder(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            CodestationRepositoryFileHelper helper) {
        
        super(life, set, helper);
    }
    
    @Override
    protected OutputStream createArchiveStream(
            OutputStream out) throws IOException {
        
        TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
        // GNU long-name mode stores names longer than the 100-character tar header field through
        // an extension entry rather than throwing.
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
        return tar;
    }

    @Override
    protected void writeItem(
            ArchiveItem item, 
            InputStream content,
            OutputStream out) throws IOException {
        
        FileType fileType = item.getFileType();
        String normalizedPath = normalizeArchivePath(item.getPath(), fileType == FileType.DIRECTORY);
        
        TarArchiveOutputStream tar = (TarArchiveOutputStream) out;
        
        TarArchiveEntry entry;
        if (fileType == FileType.REGULAR) {
            entry = new TarArchiveEntry(normalizedPath, TarConstants.LF_NORMAL);
            // Symlinks and directories declare size 0, so their content stream must yield no
            // bytes; TarArchiveOutputStream rejects writes past the declared size.
            entry.setSize(item.getSize());
        } else if (fileType == FileType.SYMLINK) {
            entry = new TarArchiveEntry(normalizedPath, TarConstants.LF_SYMLINK);
            entry.setLinkName(item.getLinkpath());
            entry.setSize(0);
        } else if (fileType == FileType.DIRECTORY) {
            entry = new TarArchiveEntry(normalizedPath, TarConstants.LF_DIR);
            entry.setSize(0);
        } else {
            // Any file type other than these three aborts the archive with an
            // IllegalArgumentException.
            throw new IllegalArgumentException("Can not handle file of type " + fileType);
        }
        
        entry.setModTime(item.getLastModified());
        
        UnixPermissions perm = item.getPermissions();
        // Without permissions the entry keeps the library's default mode for its type.
        if (perm != null) {
            entry.setMode(perm.getMode());
        }
        
        tar.putArchiveEntry(entry);
        IO.copy(content, tar);
        tar.closeArchiveEntry();
    }
}
