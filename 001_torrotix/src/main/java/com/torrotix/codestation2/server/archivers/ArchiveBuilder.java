/*
 * Streams the files of one build life's artifact set into an archive whose format is supplied by
 * subclasses. writeArchiveToStream holds the helper's lock on the build life for the whole run,
 * loads the optional per-file metadata into a map keyed by path, and walks the set's files,
 * pairing each with its metadata entry and passing it to the subclass's writeItem. Metadata
 * entries with no matching file are written afterwards as empty items, then finalizeStream lets
 * the subclass finish the format. Subclasses supply createArchiveStream and writeItem and may
 * override the path, item, exclusion and content hooks.
 */
package com.torrotix.codestation2.server.archivers;

import com.torrotix.anthill3.services.file.FileInfoService;
import com.torrotix.codestation2.client.filemetadata.FileMetadataReader;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.server.AggregateFileInfo;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;
import com.torrotix.devilfish.services.file.FileInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

abstract public class ArchiveBuilder
implements ArchiveWriter {

    /**
     * These names mark bookkeeping files kept in the artifact set; excludeSpecialFile keeps them
     * out of the archive when they sit at its top level.
     */
    protected static final String FILE_TIMESTAMP_INFO_FILE_NAME =
        "..file-timestamp-info..";
    protected static final String SPECIAL_FILE_INFO_FILE_NAME =
        "...torrotix-special-file-info";
    protected static final String MANIFEST_FILE_INFO_FILE_NAME =
        ".ahs.manifest";
    
    
    protected final CodestationCompatableArtifactSet set;
    protected final CodestationCompatableBuildLife life;
    protected final CodestationRepositoryFileHelper helper;


    public ArchiveBuilder(CodestationCompatableBuildLife life, 
            CodestationCompatableArtifactSet set,
            CodestationRepositoryFileHelper helper) {

        this.set = set;
        this.life = life;
        this.helper = helper;
    }
    
    
    
    @SuppressWarnings("resource")
    @Override
    public void writeArchiveToStream(OutputStream out)
    throws Exception {
        
        CodestationClientAcquirer client = 
            CodestationClientAcquirer.createNew();
    
        // The lock is taken before any reading and released in the outermost finally, so it is
        // held until the archive is complete or has failed.
        this.helper.acquireLock(client, this.life, false);
        try {
            try {
                // get the service for the backing file system
                FileInfoService fis = FileInfoService.getInstance();
        
                // read the file metadata into a map
                Map<String, TypedFile> typedFiles = new HashMap<String, TypedFile>();
                // A missing metadata file, or one that is not a regular file, leaves the map empty
                // and every item is built from its FileInfo alone. When a path repeats in the
                // metadata, the later record replaces the earlier one.
                try {
                    FileInfo metadata = this.helper.getBuildLifeArtifactSetFile(
                        this.life,
                        this.set,
                        SPECIAL_FILE_INFO_FILE_NAME
                    );
                    if (metadata != null && metadata.isFile()) {
                        InputStream inStream = fis.getFileInfoAsStream(metadata);
                        try {
                            FileMetadataReader reader = new FileMetadataReader(inStream);
                            try {
                                while (reader.moveNext()) {
                                    TypedFile tFile = reader.current();
                                    typedFiles.put(tFile.path(), tFile);
                                }
                            }
                            finally {
                                IO.close(reader);
                            }
                        }
                        finally {
                            IO.close(inStream);
                        }
                    }
                }
                catch (FileNotFoundException e) {
                    // fine, no metadata file
                }
                
                // build an ArchiveOutputStream
                OutputStream archiveOut = createArchiveStream(out);
                
                // write each artifact set file to the archive out
                FileInfo baseFile = this.helper.getBuildLifeArtifactSetDir(
                    this.life, 
                    this.set);
                // Each file is looked up by its path relative to the set directory and its entry
                // removed, so only metadata without a file remains for the second loop; the lookup
                // uses the raw relative path, so metadata paths must have the same form to match.
                for (final FileInfo file : this.helper.getBuildLifeArtifactSetFileInfo(this.life, this.set)) {

                    // pull the matching entry out of the metadata
                    String path = getRelativePath(baseFile, file);
                    TypedFile tFile = typedFiles.remove(path);

                    // normalize the path for the archive
                    String normalizedPath = normalizeArchivePath(
                        path,
                        file.isDirectory());
                    // Normalization happens after the lookup, so the archive name can differ from
                    // the map key; a relative path a\b.txt becomes a/b.txt in the archive.
                    ArchiveItem item = buildArchiveItem(normalizedPath, file, tFile);
                    
                    // Skip the written item if it is excluded
                    if (excludeSpecialFile(item)) {
                        // Excluded files are skipped before any content stream is opened, and
                        // their metadata entry was already removed, so they do not reappear in the
                        // second loop.
                        continue;
                    }
                    
                    // Use an empty stream
                    InputStream content = new EmptyInputStream();
                    
                    // unless this item is a file
                    // then it gets the contents of the file
                    if (item.getFileType() == FileType.REGULAR) {
                        // Only regular files get real content; directories are written with a
                        // stream that is already at its end.
                        content = getFileInput(file);
                    }
                    
                    try {
                        writeItem(item, content, archiveOut);
                    }
                    finally {
                        // Each content stream is closed right after its item, even when writeItem
                        // fails, so open files do not pile up across a large set.
                        IO.close(content);
                    }
                }
                
                // write the entries that exist only in the metadata
                for (TypedFile tFile : typedFiles.values()) {
                    // These entries have no backing file, so they get empty content and the item
                    // sets its own timestamp; HashMap iteration makes their order in the archive
                    // unspecified.
                    String normalizedPath = normalizeArchivePath(
                        tFile.path(),
                        tFile.type() == FileType.DIRECTORY);
                    ArchiveItem item = buildArchiveItem(normalizedPath, null, tFile);
                    writeItem(item, new EmptyInputStream(), archiveOut);
                }
                
                // The trailer is written and the archive stream closed only on success; on failure
                // the exception goes to the catch below.
                finalizeStream(archiveOut);
                archiveOut.close();
            }
            catch (Exception e) {
                // Failures are logged and rethrown so the caller knows the archive is incomplete;
                // out is still closed below.
                CodestationArtifactSetArchiverStream.log.error(e, e);
                // Logged through the archiver stream's logger and rethrown unchanged, so the
                // caller sees the failure.
                throw e;
            }
            finally {
                // out is closed on every path, which ends the data for whoever reads from it.
                IO.close(out);
            }
        }
        finally {
            this.helper.releaseLock(client, this.life);
        }
    }

    
    /**
     * Returns the path of the member relative to the artifact set directory.
     * 
     * @throws IllegalArgumentException if the member does not lie under
     *         the artifact set directory.
     */
    protected String getRelativePath(FileInfo artifactSetDir, FileInfo artifactSetMember) {
        // Aggregate entries carry their own relative path and skip the prefix check. Otherwise,
        // with a set directory /repo/set and member /repo/set/a/b.txt, the base becomes /repo/set/
        // and the result is a/b.txt; a member outside that prefix, including the directory itself,
        // throws IllegalArgumentException.
        String result;
        if (artifactSetMember instanceof AggregateFileInfo) {
            result = ((AggregateFileInfo) artifactSetMember).getPath();
        }
        else {
            result = artifactSetMember.getAbsolutePath();
            String basePath = artifactSetDir.getAbsolutePath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
    
            if (!result.startsWith(basePath)) {
                throw new IllegalArgumentException(String.format(
                    "The file '%s' does not begin with the base directory '%s'.",
                    result, basePath));
            }
            
            result = result.substring(basePath.length());
        }
        return result;
    }
    
    
    protected String normalizeArchivePath(String path,
            boolean directory) {
        // Runs of slashes or backslashes collapse to one slash and leading slashes are dropped.
        // For example \dir\\sub as a directory becomes dir/sub/, while /a//b/ as a file becomes
        // a/b.
        String normalizedPath = path.replaceAll("[/\\\\]+", "/");
        normalizedPath = normalizedPath.replaceFirst("^/+", "");
        if (directory) {
            if (!normalizedPath.endsWith("/")) {
                normalizedPath += "/";
            }
        }
        else {
            normalizedPath = normalizedPath.replaceFirst("/+$", "");
        }
        
        return normalizedPath;
    }
    
    
    protected InputStream getFileInput(FileInfo info)
    throws FileNotFoundException, IOException {
        FileInfoService fis = FileInfoService.getInstance();
        return fis.getFileInfoAsStream(info);
    }
    
    
    protected ArchiveItem buildArchiveItem(String path,
            FileInfo info, 
            TypedFile typedFile) {
        return new ArchiveItem(path, info, typedFile);
    }
    
    
    protected boolean excludeSpecialFile(ArchiveItem item) {
        String path = item.getPath();
        // Matching is on the whole normalized path, so a bookkeeping file inside a subdirectory is
        // not excluded.
        return (
            SPECIAL_FILE_INFO_FILE_NAME.equals(path)
            || MANIFEST_FILE_INFO_FILE_NAME.equals(path)
            || FILE_TIMESTAMP_INFO_FILE_NAME.equals(path)
        );
    }
    
    
    protected void finalizeStream(OutputStream out)
    throws IOException {
        // Does nothing by default, for formats with no trailer; subclasses that need one override
        // it.
        return;
    }
    
    
    /**
     * Wraps the caller's stream in the format-specific stream that every writeItem call then
     * receives.
     */
    protected abstract OutputStream createArchiveStream(OutputStream out)
    throws IOException;

    
    protected abstract void writeItem(ArchiveItem item,
            InputStream content,
            OutputStream archiveOut)
    throws IOException;
    
    
    
    /**
     * Zero-length content for directories and for metadata-only entries; read always reports end
     * of stream.
     */
    protected static class EmptyInputStream
    extends InputStream {
        
        public EmptyInputStream() {
            return;
        }
        
        
        @Override
        public int read()
        throws IOException {
            return -1;
        }
    }
}
