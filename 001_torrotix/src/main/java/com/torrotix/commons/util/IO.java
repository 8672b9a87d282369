package com.torrotix.commons.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Stream, reader and file helpers. Text files are read and written as UTF-8.
 */
public final class IO {

    private static final Logger log = Logger.getLogger(IO.class);

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private IO() {
    }

    public static Charset utf8() {
        return UTF8;
    }

    //--------------------------------------------------------------------------
    // wrapping
    //--------------------------------------------------------------------------

    public static BufferedInputStream buffer(InputStream in) {
        return in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in);
    }

    public static BufferedOutputStream buffer(OutputStream out) {
        return out instanceof BufferedOutputStream ? (BufferedOutputStream) out : new BufferedOutputStream(out);
    }

    public static BufferedReader buffer(Reader in) {
        return in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
    }

    public static BufferedWriter buffer(Writer out) {
        return out instanceof BufferedWriter ? (BufferedWriter) out : new BufferedWriter(out);
    }

    /**
     * A reader of the stream in the platform's default charset.
     */
    public static Reader reader(InputStream in) {
        return new InputStreamReader(in, Charset.defaultCharset());
    }

    public static Reader reader(InputStream in, Charset charset) {
        return new InputStreamReader(in, charset);
    }

    /**
     * A reader that counts lines.
     */
    public static LineNumberReader number(Reader in) {
        return in instanceof LineNumberReader ? (LineNumberReader) in : new LineNumberReader(in);
    }

    //--------------------------------------------------------------------------
    // opening files
    //--------------------------------------------------------------------------

    public static BufferedInputStream openInput(File file)
    throws IOException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    public static BufferedOutputStream openOutput(File file)
    throws IOException {
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * An output stream whose close flushes the data and forces it to the disk before the file is
     * closed.
     */
    public static BufferedOutputStream openOutputSync(File file)
    throws IOException {
        final FileOutputStream fileOut = new FileOutputStream(file);
        return new BufferedOutputStream(fileOut) {
            private boolean closed = false;

            @Override
            public void close()
            throws IOException {
                if (closed) {
                    return;
                }
                closed = true;
                try {
                    flush();
                    fileOut.getFD().sync();
                }
                finally {
                    fileOut.close();
                }
            }
        };
    }

    /**
     * A buffered UTF-8 writer to the file, replacing its content.
     */
    public static Writer writer(File file)
    throws IOException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), UTF8));
    }

    //--------------------------------------------------------------------------
    // closing
    //--------------------------------------------------------------------------

    /**
     * Closes the object if it is not null. A failure to close is thrown as an
     * UncheckedIOException.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Closes the object if it is not null; a failure is only logged.
     */
    public static void closeNoThrow(Closeable c) {
        if (c != null) {
            try {
                c.close();
            }
            catch (Exception e) {
                log.debug("Failed to close " + c, e);
            }
        }
    }

    //--------------------------------------------------------------------------
    // copying and reading
    //--------------------------------------------------------------------------

    /**
     * Copies the rest of the stream; neither stream is closed.
     */
    public static long copy(InputStream in, OutputStream out)
    throws IOException {
        return IOUtils.copyLarge(in, out);
    }

    /**
     * Copies the rest of the reader; neither is closed.
     */
    public static long copy(Reader in, Writer out)
    throws IOException {
        return IOUtils.copyLarge(in, out);
    }

    /**
     * Copies the stream into the file, replacing its content. The stream is not closed.
     */
    public static long copy(InputStream in, File file)
    throws IOException {
        OutputStream out = openOutput(file);
        try {
            long result = copy(in, out);
            out.flush();
            return result;
        }
        finally {
            out.close();
        }
    }

    /**
     * Copies a file to a file, or a directory with everything under it into the destination
     * directory (created as needed). File dates are kept.
     */
    public static void copy(File src, File dest)
    throws IOException {
        if (src.isDirectory()) {
            FileUtils.copyDirectory(src, dest, true);
        }
        else {
            FileUtils.copyFile(src, dest, true);
        }
    }

    /**
     * All the remaining bytes of the stream; the stream is not closed.
     */
    public static byte[] read(InputStream in)
    throws IOException {
        return IOUtils.toByteArray(in);
    }

    /**
     * All the remaining text of the reader; the reader is closed.
     */
    public static String readText(Reader in)
    throws IOException {
        try {
            return IOUtils.toString(in);
        }
        finally {
            in.close();
        }
    }

    public static String readTextFile(File file)
    throws IOException {
        return FileUtils.readFileToString(file, UTF8);
    }

    public static void writeTextFile(File file, String text)
    throws IOException {
        FileUtils.writeStringToFile(file, text, UTF8);
    }

    //--------------------------------------------------------------------------
    // files and directories
    //--------------------------------------------------------------------------

    /**
     * Creates the directory and its missing parents; IOException if it does not exist afterwards.
     */
    public static void mkdirs(File dir)
    throws IOException {
        if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create directory " + dir);
        }
    }

    /**
     * The entries of the directory; IOException if it is not a readable directory.
     */
    public static File[] listFiles(File dir)
    throws IOException {
        File[] result = dir.listFiles();
        if (result == null) {
            throw new IOException("Unable to list directory " + dir);
        }
        return result;
    }

    /**
     * Deletes the file, or the directory with everything under it. A missing file is not an
     * error.
     */
    public static void delete(File file)
    throws IOException {
        if (file.exists() || Files.isSymbolicLink(file.toPath())) {
            FileUtils.forceDelete(file);
        }
    }

    /**
     * Moves the file or directory, replacing an existing destination file. Falls back to copy and
     * delete when a rename is not possible (e.g. across file systems).
     */
    public static void move(File src, File dest)
    throws IOException {
        try {
            Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            if (src.isDirectory()) {
                if (dest.exists()) {
                    throw e;
                }
                FileUtils.moveDirectory(src, dest);
            }
            else {
                FileUtils.copyFile(src, dest, true);
                FileUtils.forceDelete(src);
            }
        }
    }

    /**
     * Moves everything under src into dest: entries missing from dest are moved across,
     * directories present in both are merged in turn, and files present in both are replaced by
     * the source file. src is deleted at the end.
     */
    public static void mergeDirectories(File src, File dest)
    throws IOException {
        mkdirs(dest);
        for (File srcChild : listFiles(src)) {
            File destChild = new File(dest, srcChild.getName());
            if (srcChild.isDirectory() && destChild.isDirectory()) {
                mergeDirectories(srcChild, destChild);
            }
            else {
                if (destChild.exists()) {
                    delete(destChild);
                }
                move(srcChild, destChild);
            }
        }
        delete(src);
    }

    /**
     * Extracts the zip file into the directory. Entries that would land outside the directory are
     * refused.
     */
    public static void unzip(File zip, File dir)
    throws IOException {
        mkdirs(dir);
        String base = dir.getCanonicalPath() + File.separator;
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(base) && !target.getCanonicalFile().equals(dir.getCanonicalFile())) {
                    throw new IOException("Zip entry outside of target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    mkdirs(target);
                }
                else {
                    mkdirs(target.getParentFile());
                    InputStream in = zipFile.getInputStream(entry);
                    try {
                        copy(in, target);
                    }
                    finally {
                        in.close();
                    }
                    if (entry.getTime() != -1) {
                        target.setLastModified(entry.getTime());
                    }
                }
            }
        }
        finally {
            zipFile.close();
        }
    }
}
