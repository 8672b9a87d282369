/*
 * Streams the files of a build life's artifact set to an output stream in a length-prefixed binary
 * format, taken under a lock on the build life. The constructor fixes two flags: whether the
 * client protocol carries per-file times, and whether server settings ask for real modification
 * times. writeArchiveToStream acquires the lock, lists the matching files, writes the count and
 * one entry per file, and releases the lock in a finally block. When both flags are set it also
 * walks each file's parent directories and appends one extra entry holding their timestamps as
 * text.
 */
package com.torrotix.codestation2.server.archivers;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;
import com.torrotix.devilfish.services.file.FileInfo;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class RawArtifactStreamBuilder implements ArchiveWriter  {

    private static final Logger log = Logger.getLogger(RawArtifactStreamBuilder.class);
    protected final CodestationCompatableArtifactSet set;
    protected final CodestationCompatableBuildLife life;
    protected final CodestationRepositoryFileHelper helper;
    protected boolean supportsTimestamps = true;
    protected boolean useTimestamps = true;
    
    /**
     * UUID string naming the lock owner; null means a random owner is made per call.
     */
    protected String clientId;
    protected String[] includesArray;
    protected String[] excludedArray;
    
    public RawArtifactStreamBuilder (CodestationCompatableBuildLife life, 
                                     CodestationCompatableArtifactSet set,
                                     CodestationRepositoryFileHelper helper,
                                     int protocolVersion) {
        
        this(life, set, helper, protocolVersion, null);
    }
    
    
    public RawArtifactStreamBuilder (CodestationCompatableBuildLife life, 
            CodestationCompatableArtifactSet set,
            CodestationRepositoryFileHelper helper,
            int protocolVersion,
            String ownerId) {

        this.set = set;
        this.life = life;
        this.helper = helper;
        this.clientId = ownerId;
        
        // Both flags are fixed here, so a later change to server settings does not affect an
        // instance already built.
        this.supportsTimestamps = doesProtocolSupportTimestamps(protocolVersion);
        this.useTimestamps = useTimestamps();
    }

    /**
     * Protocol versions 2 and above carry an 8-byte time after each entry's size; version 1
     * entries have no time field.
     */
    protected boolean doesProtocolSupportTimestamps(int protocolVersion) {
        return protocolVersion >= 2;
    }


    protected boolean useTimestamps() {
        ServerSettings settings;
        // A failed settings restore is rethrown unchecked, so the constructors need not declare
        // PersistenceException.
        try{
            settings = ServerSettingsFactory.getInstance().restore();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        return settings.isPreserveArtifactTimeStamps();
    }

    /* stream format is:
     *   [file count]
     *   ([path size][path][file size][ [file time] [file data]]+)? 
     *   
     *   possibly followed by:
     *    ([path][file size][file time][file data])
     * 
     * 
     */
    public void writeArchiveToStream(OutputStream outputStream) throws Exception {

        CodestationRepositoryFileHelper csRepoFileHelper = this.helper;
        
        CodestationClientAcquirer client = null;
        // UUID.fromString throws IllegalArgumentException if clientId is not a well-formed UUID,
        // before any lock is taken.
        if (this.clientId != null) {
            client = new CodestationClientAcquirer(UUID.fromString(this.clientId));
        }
        else {
            client = generateNewClient();
        }
        
        long lockStart = System.currentTimeMillis();
        // The lock is held from before the file listing until the outer finally releases it; if
        // acquireLock itself throws, no release is attempted.
        csRepoFileHelper.acquireLock(client, life, false);
        long lockEnd = System.currentTimeMillis();
        if (log.isDebugEnabled()) {
            log.debug("Download Artifact Set - read lock: " + (lockEnd - lockStart) + " ms.");
        }
        try {
            long getStart = System.currentTimeMillis();
            FileInfo[] setFiles = csRepoFileHelper.getBuildLifeArtifactSetArtifactFiles(life, set, includesArray, excludedArray);
            long getEnd = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("Download Artifact Set - get files: " + (getEnd - getStart) + " ms.");
            }
            
            long writeStart = System.currentTimeMillis();
            
            // The buffer is only flushed, never closed, so the caller's stream stays open;
            // DataOutputStream writes longs big-endian and writeUTF prefixes each path with a
            // 2-byte length.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(outputStream, 64 * 1024));
            try {
                // The count includes the trailing timestamp entry when one will be written, e.g. 3
                // files give a count of 4, so the reader knows how many entries to read.
                if (supportsTimestamps && useTimestamps) {
                    out.writeLong(setFiles.length+1);
                }
                else {
                    out.writeLong(setFiles.length);
                }
                // Maps each directory path relative to the base to its modification time as text;
                // it also records which directories the parent walk has already covered.
                Map <String, String> dirTimestampInfo = new HashMap<String, String>();
                if (setFiles.length == 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Retrieving 0 files");
                    }
                } else{
                    if (log.isDebugEnabled()) {
                        log.debug("Retrieving " + setFiles.length + " files");
                    }
                    FileInfo baseFileInfo = csRepoFileHelper.getBuildLifeArtifactSetDir(life, set);
                    // Canonical form lets the base path's length be compared with the canonical
                    // parents computed below.
                    File baseDir = new File(baseFileInfo.getPath()).getCanonicalFile();
                    String relativePath;
                    int baseDirLen = baseDir.getPath().length();
                    for (FileInfo info : setFiles) {
                        File file = new File(info.getAbsolutePath());
                        relativePath = FileUtils.getRelativeFileName(baseDir, file);
                        InputStream fileIn = new FileInputStream(file);
                        try {
                            if (log.isTraceEnabled()) {
                                log.trace("Relative Path " + relativePath);
                                log.trace("Absolute Path " + info.getAbsolutePath());
                            }
                            out.writeUTF(relativePath);
                            // The reader finds the next entry using this size, so it must equal
                            // the number of bytes IO.copy writes for the file.
                            out.writeLong(info.length());
                            // When times are supported but disabled, the current time is written
                            // so the entry layout stays the same for the client.
                            if (supportsTimestamps) {
                                if (useTimestamps) {
                                    out.writeLong(info.lastModified());
                                }
                                else {
                                    out.writeLong(System.currentTimeMillis());
                                }
                            }
                            IO.copy(fileIn, out);
                            if (supportsTimestamps && useTimestamps) {
                                // Walks upward until reaching the base directory, whose path is no
                                // longer than baseDirLen. For base /repo/set and file
                                // /repo/set/a/b/f.txt, it records "a/b" and then "a" and stops at
                                // /repo/set; a second file in a/b stops at once.
                                File parent = file.getParentFile().getCanonicalFile();
                                while (parent != null && parent.getPath().length() > baseDirLen) {
                                    String path = getRelativePath(baseDir, parent);
                                    if (dirTimestampInfo.containsKey(path)) {
                                        // if we've already seen this directory, then it's
                                        // parents have also been seen
                                        break;
                                    }
                                    long mod = parent.lastModified();
                                    dirTimestampInfo.put(path, String.valueOf(mod));
                                    parent = parent.getParentFile();
                                }
                            }
                        }
                        finally {
                            fileIn.close();
                        }
                    }
                }
                // The trailer is written even with zero files, as an entry named
                // "..file-timestamp-info.." whose body has one "path time" line per directory,
                // e.g. "a/b 123\n". HashMap iteration leaves line order unspecified.
                if (supportsTimestamps && useTimestamps) {
                    StringBuffer dirTimestampInfoStream = new StringBuffer();
                    for (Map.Entry<String, String> entry : dirTimestampInfo.entrySet()) {
                        dirTimestampInfoStream.append(entry.getKey());
                        dirTimestampInfoStream.append(" ");
                        dirTimestampInfoStream.append(entry.getValue());
                        dirTimestampInfoStream.append("\n");
                    }
                    out.writeUTF("..file-timestamp-info..");
                    // Both getBytes calls use the platform default charset, so the declared size
                    // matches the bytes written next.
                    out.writeLong(dirTimestampInfoStream.toString().getBytes().length);
                    out.writeLong(System.currentTimeMillis());
                    out.write(dirTimestampInfoStream.toString().getBytes());
                }
            }
            finally {
                // The flush sits in a finally block so buffered bytes reach the underlying stream
                // even if writing stops on an exception.
                out.flush();
                long writeEnd = System.currentTimeMillis();
                if (log.isDebugEnabled()) {
                    log.debug("Download Artifact Set - write files: " 
                        + (writeEnd - writeStart) + " ms.");
                }
            }
        }
        finally {
            csRepoFileHelper.releaseLock(client, life);
        }
    }

    /**
     * A fresh random owner keeps the lock taken in one call apart from any other owner.
     */
    protected CodestationClientAcquirer generateNewClient() {
        CodestationClientAcquirer client;
        client = new CodestationClientAcquirer(UUID.randomUUID());
        return client;
    }


    /**
     * @param base
     *            The File representing the base directory used to generate the relative path from
     * @param file
     *            The File for which the relative path will be generated
     * @return a path to file, relative to base
     * @throws IOException
     */
    private String getRelativePath(File base, File file) throws IOException {
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            // need to ensure that a directory with the same starting name is not considered
            // a relative path of the original file
            basePath += File.separator;
        }
        String filePath = file.getPath();
        // For base /repo/set and parent /repo/set/a/b the result is "a/b"; a path outside the base
        // aborts the write with a RuntimeException.
        if (!filePath.startsWith(basePath)) {
            throw new RuntimeException("Invalid path: " + filePath);
        }
        return filePath.substring(basePath.length());
    }

}
