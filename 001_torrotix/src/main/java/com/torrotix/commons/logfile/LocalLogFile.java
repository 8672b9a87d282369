/*
 * Every read goes through getInputStream, which unpacks a zip's first entry when needed, wrapped
 * in a UTF-8 reader. Line counts and line ranges each reread the file from the start, and nothing
 * stays open between calls. Readability, finished state and lines of interest depend on whether
 * the log file and its sibling files exist at the time of each call.
 */
package com.torrotix.commons.logfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.torrotix.command.result.criteria.IntList;

/**
 * A log in a file on this machine, as plain text or, for a ".zip" file, as the single entry of a
 * zip archive. Text is UTF-8. The post-processing lines of interest are read from the sibling
 * ".lines" file the logging service writes; the log is running while a sibling ".running" file
 * exists.
 */
class LocalLogFile extends AbstractLogFile {

    private final File file;
    /**
     * Fixed at construction from the name, so the file's content is never checked for zip format.
     */
    private final boolean zipped;

    LocalLogFile(File file) {
        this.file = file;
        this.zipped = file.getName().endsWith(".zip");
    }

    File getFile() {
        return file;
    }

    public void close() {
        // nothing held open
    }

    @Override
    public boolean isReadable() {
        // Needs both the flag from the base class and the file existing now, so a deleted log is
        // unreadable.
        return super.isReadable() && file.isFile();
    }

    public boolean isEmpty()
    throws IOException {
        // An unreadable log counts as empty without opening the file.
        return !isReadable() || getLineCount() == 0;
    }

    @Override
    public boolean isFinished() {
        // Without a ".running" file next to the log, the log counts as finished, including when
        // the log file itself is missing.
        return !new File(file.getPath() + ".running").exists();
    }

    /**
     * A new stream replacing the log's content.
     */
    public OutputStream getOutputStream()
    throws IOException {
        // FileOutputStream truncates the file. For a zip, the stream is already placed inside a
        // single entry named by entryName, and closing it finishes the archive.
        OutputStream out = new FileOutputStream(file);
        if (!zipped) {
            return out;
        }
        ZipOutputStream zipOut = new ZipOutputStream(out);
        zipOut.putNextEntry(new ZipEntry(entryName()));
        return zipOut;
    }

    /**
     * The log's content (unpacked for a zip); null if the file does not exist.
     */
    public InputStream getInputStream()
    throws IOException {
        if (!file.isFile()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        if (!zipped) {
            return in;
        }
        // Only the first entry is read; an archive with no entries reads as an empty stream.
        ZipInputStream zipIn = new ZipInputStream(in);
        ZipEntry entry;
        try {
            entry = zipIn.getNextEntry();
        }
        catch (IOException e) {
            // The file is closed before rethrowing, so a corrupt archive does not leave it open.
            zipIn.close();
            throw e;
        }
        if (entry == null) {
            zipIn.close();
            return new java.io.ByteArrayInputStream(new byte[0]);
        }
        return zipIn;
    }

    public long getLineCount()
    throws IOException {
        // Counts lines by reading the whole log each call; a missing file counts as 0.
        BufferedReader reader = openReader();
        if (reader == null) {
            return 0;
        }
        try {
            long count = 0;
            while (reader.readLine() != null) {
                count++;
            }
            return count;
        }
        finally {
            reader.close();
        }
    }

    public String getLines(long start, long end)
    throws IOException {
        BufferedReader reader = openReader();
        if (reader == null) {
            return "";
        }
        try {
            StringBuilder result = new StringBuilder();
            String line;
            for (long i = 0; i < end && (line = reader.readLine()) != null; i++) {
                if (i >= start) {
                    result.append(line).append('\n');
                }
            }
            return result.toString();
        }
        finally {
            reader.close();
        }
    }

    public List<Integer> getPostProcessingLinesOfInterest()
    throws IOException {
        List<Integer> result = new ArrayList<Integer>();
        File linesFile = getLinesFile();
        // A missing or zero-length lines file gives an empty list rather than an error.
        if (linesFile.isFile() && linesFile.length() > 0) {
            for (int line : IntList.read(linesFile).getArray()) {
                result.add(Integer.valueOf(line));
            }
        }
        return result;
    }

    /**
     * For a zip, the "application$zip" part of the path becomes "application$octet-stream" and the
     * ".zip" suffix is dropped, so for example "x.log.zip" looks for "x.log.lines".
     */
    private File getLinesFile() {
        String name = file.getPath();
        if (zipped) {
            name = name.replace("application$zip", "application$octet-stream");
            name = name.substring(0, name.length() - ".zip".length());
        }
        return new File(name + ".lines");
    }

    private String entryName() {
        String name = file.getName();
        // "run.log.zip" gives the entry "run.log"; a plain file keeps its own name.
        return zipped ? name.substring(0, name.length() - ".zip".length()) : name;
    }

    private BufferedReader openReader()
    throws IOException {
        InputStream in = getInputStream();
        return in == null ? null : new BufferedReader(new InputStreamReader(in, "UTF-8"));
    }
}
