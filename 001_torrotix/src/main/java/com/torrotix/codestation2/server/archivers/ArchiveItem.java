/*
 * Holds the name, type, timestamp, size, permissions and link target of one archive entry, taken
 * from a backing FileInfo when there is one and otherwise from the file's metadata record.
 */
package com.torrotix.codestation2.server.archivers;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.unix.UnixPermissions;
import com.torrotix.devilfish.services.file.FileInfo;

public class ArchiveItem {
    String path;
    String linkpath;
    FileType fileType;
    Long lastModified;
    UnixPermissions permissions;
    /**
     * Stays -1 when the item comes from metadata alone, since there is no file to measure.
     */
    Long size = -1L;

    
    public ArchiveItem(String path,
            FileInfo file,
            TypedFile tFile) {
        this.path = path;
        this.fileType = FileType.REGULAR;
        this.lastModified = null;
        this.permissions = null;
        
        // A FileInfo wins for type, time and size even when metadata is also given, so its type is
        // only DIRECTORY or REGULAR; a metadata-only item takes the record's type and the current
        // time.
        if (file != null) {
            this.fileType = file.isDirectory() ? FileType.DIRECTORY : FileType.REGULAR;
            this.lastModified = file.lastModified();
            this.size = file.length();
        }
        else if (tFile != null) {
            this.fileType = tFile.type();
            this.lastModified = System.currentTimeMillis();
        }
        else {
            throw new IllegalArgumentException("Either a TypedFile or FileInfo must be specified");
        }
        
        // Permissions and link path come from the metadata record whenever one exists and stay
        // null otherwise.
        if (tFile != null) {
            this.permissions = tFile.permissionView(UnixPermissions.class);
            this.linkpath = tFile.linkPath();
        }
    }
    
    
    public String getPath() {
        return this.path;
    }
    
    
    public FileType getFileType() {
        return this.fileType;
    }
    
    
    public Long getSize() {
        return this.size;
    }
    
    
    public String getLinkpath() {
        return this.linkpath;
    }
    
    
    public Long getLastModified() {
        return this.lastModified;
    }
    
    
    public UnixPermissions getPermissions() {
        return this.permissions;
    }
}
