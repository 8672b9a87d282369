package com.torrotix.devilfish.services.file;

import com.torrotix.codestation2.server.AggregateFileInfo;
import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.devilfish.server.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The files of this process: looked at and deleted by FileServiceClient method calls, read and
 * written as streams through dvlf.FileServiceHandler.
 */
public class FileService implements Service {

    public static final String SERVICE_NAME = "FileService";

    public FileService() {
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    public FileInfo getFileInfo(File file) {
        return new FileInfo(file, file.getPath(), false);
    }

    /**
     * @return the children of the directory; none for anything else
     */
    public FileInfo[] getFileInfoList(File dir)
    throws IOException {
        return getFileInfo(dir).listFiles();
    }

    /**
     * Deletes the file, or the directory with everything in it. A missing file is left alone.
     */
    public void deleteFile(File file)
    throws IOException {
        if (file.exists() || Files.isSymbolicLink(file.toPath())) {
            FileDeletionResults results = delete(file);
            if (results.hasFailedDeletions()) {
                throw new IOException("Unable to delete " + results.getFailedDeletionCount()
                    + " files under " + file);
            }
        }
    }

    /**
     * Deletes each file or directory that exists, going on after a failure.
     */
    public FileDeletionResults deleteFiles(File[] files) {
        FileDeletionResults results = new FileDeletionResults();
        for (File file : files) {
            if (file.exists() || Files.isSymbolicLink(file.toPath())) {
                results.merge(delete(file));
            }
        }
        return results;
    }

    /**
     * A code-station path (/CODESTATION/...) is read from the artifact set's aggregate.
     */
    public InputStream getFileInputStream(File file)
    throws IOException {
        FileInfo info = getFileInfo(file);
        if (AggregateFileInfo.isAggregateFileInfo(info)) {
            return AggregateFileInfo.getInputStream(info);
        }
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new FileInputStream(file);
    }

    /**
     * Writes the file, making its directory if missing.
     */
    public OutputStream getFileOutputStream(File file)
    throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create directory " + dir);
        }
        return new FileOutputStream(file);
    }

    protected FileDeletionResults delete(File file) {
        FileDeletionResults results = new FileDeletionResults();
        // a link to a directory is deleted, not what it links to
        File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                results.merge(delete(child));
            }
        }
        if (file.delete()) {
            results.addDeleted(file);
        }
        else {
            results.addFailed(file);
        }
        return results;
    }
}
