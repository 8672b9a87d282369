package com.torrotix.commons.logfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A log of command output, local or remote. Lines are numbered from 0.
 */
public interface ILogFile {

    /**
     * Releases what the log file holds; streams handed out are closed by their users.
     */
    void close()
    throws IOException;

    long getLineCount()
    throws IOException;

    /**
     * Lines start (inclusive) to end (exclusive), each ended by '\n'.
     */
    String getLines(long start, long end)
    throws IOException;

    /**
     * The numbers of the lines that post-processing marked as of interest.
     */
    List<Integer> getPostProcessingLinesOfInterest()
    throws IOException;

    boolean isEmpty()
    throws IOException;

    /**
     * True once the command writing the log has ended.
     */
    boolean isFinished();

    /**
     * A stream to write the log; null if the log cannot be written.
     */
    OutputStream getOutputStream()
    throws IOException;

    /**
     * The content of the log; null if it cannot be read as a stream.
     */
    InputStream getInputStream()
    throws IOException;
}
