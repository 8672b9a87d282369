package com.torrotix.commons.fileutils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * File and directory helpers.
 */
public final class FileUtils {

    private static final Logger log = Logger.getLogger(FileUtils.class);

    private FileUtils() {
    }

    //--------------------------------------------------------------------------
    // names
    //--------------------------------------------------------------------------

    /**
     * The path with every '/' and '\' replaced by this platform's separator; null for null.
     */
    public static String fixFileSeparator(String path) {
        if (path == null) {
            return null;
        }
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * The path of the file relative to the base directory, with this platform's separator; the
     * empty string for the base itself and null for a file outside it.
     */
    public static String getRelativeFileName(File base, File file) {
        String basePath = base.getAbsoluteFile().toPath().normalize().toString();
        String filePath = file.getAbsoluteFile().toPath().normalize().toString();
        if (filePath.equals(basePath)) {
            return "";
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.startsWith(prefix)) {
            return null;
        }
        return filePath.substring(prefix.length());
    }

    /**
     * The size in the largest unit (B, KB, MB, GB, TB; 1024-based) that keeps it at least 1, with
     * at most one decimal: "512 B", "1.5 KB".
     */
    public static String getNearestBytes(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        while (Math.abs(size) >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("0.#").format(size) + " " + units[unit];
    }

    //--------------------------------------------------------------------------
    // listing
    //--------------------------------------------------------------------------

    /**
     * All plain files below the directory (at any depth).
     */
    public static Iterator<File> getDirectoryFiles(File dir) {
        return getDirectoryFiles(dir, null);
    }

    /**
     * The plain files below the directory (at any depth) the filter accepts; every directory is
     * searched whatever the filter says about it.
     */
    public static Iterator<File> getDirectoryFiles(File dir, FileFilter filter) {
        List<File> result = new ArrayList<File>();
        collect(dir, filter, false, result);
        return result.iterator();
    }

    /**
     * The files and directories below the directory (at any depth) the filter accepts, each
     * directory before what it contains.
     */
    public static Iterator<File> getFilteredDirectoryFilesAndDirectories(File dir, FileFilter filter) {
        List<File> result = new ArrayList<File>();
        collect(dir, filter, true, result);
        return result.iterator();
    }

    /**
     * The relative names of the files below the directory matching one of the include patterns
     * and none of the exclude patterns (Ant-style, see DirectoryFileFilter); null pattern arrays
     * count as empty.
     */
    public static String[] getFileArray(File dir, String[] includes, String[] excludes) {
        DirectoryFileFilter filter = DirectoryFileFilter.getFilter(dir);
        if (includes != null) {
            for (String include : includes) {
                filter.addInclude(include);
            }
        }
        if (excludes != null) {
            for (String exclude : excludes) {
                filter.addExclude(exclude);
            }
        }
        List<String> result = new ArrayList<String>();
        Iterator<File> files = getDirectoryFiles(dir, filter);
        while (files.hasNext()) {
            result.add(getRelativeFileName(dir, files.next()));
        }
        return result.toArray(new String[result.size()]);
    }

    private static void collect(File dir, FileFilter filter, boolean withDirectories, List<File> result) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            boolean accepted = filter == null || filter.accept(child);
            if (child.isDirectory()) {
                if (withDirectories && accepted) {
                    result.add(child);
                }
                collect(child, filter, withDirectories, result);
            }
            else if (accepted) {
                result.add(child);
            }
        }
    }

    //--------------------------------------------------------------------------
    // creating, copying, deleting
    //--------------------------------------------------------------------------

    /**
     * Makes sure the directory exists, creating it and its parents as needed.
     */
    public static void assertDirectory(File dir)
    throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create directory " + dir.getAbsolutePath());
        }
    }

    /**
     * Copies the file, creating the destination's directory and keeping the file date.
     */
    public static void copyFile(File src, File dest)
    throws IOException {
        org.apache.commons.io.FileUtils.copyFile(src, dest, true);
    }

    public static void writeFileToOutput(File file, OutputStream out)
    throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            IOUtils.copyLarge(in, out);
        }
        finally {
            in.close();
        }
    }

    /**
     * Writes the rest of the stream into the file (replacing it); the stream is not closed.
     */
    public static void writeInputToFile(InputStream in, File file)
    throws IOException {
        org.apache.commons.io.FileUtils.copyToFile(in, file);
    }

    /**
     * Deletes the file, or the directory with everything below it (symbolic links are removed,
     * not followed). True if nothing is left.
     */
    public static boolean deleteFile(File file) {
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            deleteDirectoryFiles(file);
        }
        boolean result = file.delete() || !file.exists();
        if (!result) {
            log.warn("Unable to delete " + file.getAbsolutePath());
        }
        return result;
    }

    /**
     * Deletes everything in the directory, keeping the directory. True if it is empty after.
     */
    public static boolean deleteDirectoryFiles(File dir) {
        File[] children = dir.listFiles();
        boolean result = true;
        if (children != null) {
            for (File child : children) {
                result &= deleteFile(child);
            }
        }
        return result;
    }

    /**
     * Extracts a zip, jar, tar, or compressed (e.g. gzip) tar file into the directory, creating
     * it as needed. Entries that would land outside the directory are refused.
     */
    public static void expandArchive(File archive, File dir)
    throws IOException {
        assertDirectory(dir);
        String base = dir.getCanonicalPath() + File.separator;
        InputStream in = new BufferedInputStream(new FileInputStream(archive));
        try {
            InputStream data = in;
            try {
                String compression = CompressorStreamFactory.detect(in);
                data = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(compression, in));
            }
            catch (CompressorException notCompressed) {
                // not compressed as a whole; read it as a plain archive
            }
            ArchiveInputStream archiveIn = new ArchiveStreamFactory().createArchiveInputStream(data);
            ArchiveEntry entry;
            while ((entry = archiveIn.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (!(target.getCanonicalPath() + File.separator).startsWith(base)) {
                    throw new IOException("Archive entry outside of target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    assertDirectory(target);
                }
                else {
                    assertDirectory(target.getParentFile());
                    org.apache.commons.io.FileUtils.copyToFile(new NonClosingInputStream(archiveIn), target);
                    if (entry.getLastModifiedDate() != null) {
                        target.setLastModified(entry.getLastModifiedDate().getTime());
                    }
                }
            }
        }
        catch (ArchiveException e) {
            throw new IOException("Unable to read archive " + archive + ": " + e.getMessage(), e);
        }
        finally {
            in.close();
        }
    }

    /**
     * Keeps a consumer of one archive entry from closing the whole archive stream.
     */
    private static class NonClosingInputStream extends java.io.FilterInputStream {
        NonClosingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
            // the archive stream stays open for the next entry
        }
    }
}
