package com.torrotix.commons.logfile;

import java.io.File;

/**
 * Makes ILogFiles for log files on this machine.
 */
public final class LogFileFactory {

    private LogFileFactory() {
    }

    /**
     * The log in the file: plain text, or zipped when the name ends with ".zip".
     */
    public static ILogFile getInstance(File file) {
        if (file == null) {
            throw new NullPointerException("file");
        }
        return new LocalLogFile(file);
    }
}
