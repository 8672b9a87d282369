/*
 * Pairs one log file's FileInfo with the path used to open it as a log, and answers questions
 * about its name and contents. The name comes from LogNamingHelper, and contents are read through
 * RemoteLogFileFactory using the stored relative path.
 */
package com.torrotix.anthill3.runtime.paths;

import com.torrotix.anthill3.services.logging.LogNamingHelper;
import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.RemoteLogFileFactory;
import com.torrotix.devilfish.services.file.FileInfo;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class LogPathHelperSummaryItem implements Serializable {

    private static final long serialVersionUID = 1L;

    final String relativePath;

    final FileInfo fileInfo;

    /**
     * Takes the FileInfo's unresolved path as the relative path, so that path must be non-empty.
     */
    public LogPathHelperSummaryItem(FileInfo fileInfo) {
        this(fileInfo, fileInfo.getUnresolvedPath());
    }

    public LogPathHelperSummaryItem(FileInfo fileInfo, String relativePath) {
        Validate.notNull(fileInfo, "logfile fileinfo can not be null");
        // Validate.notEmpty rejects both null and an empty string.
        Validate.notEmpty(relativePath, "logfile realativePath can not be null");
        this.fileInfo = fileInfo;
        this.relativePath = relativePath;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getName() {
        return getNamingHelper().getName(fileInfo.getName());
    }

    /**
     * True for an item named OUTPUT, or one whose name ends in COMMANDOUTPUT.ZIP, ignoring case in
     * both tests.
     */
    public boolean isConsoleOutput() {
        return StringUtils.equalsIgnoreCase("OUTPUT", getName())
                || StringUtils.endsWithIgnoreCase(getName(), "COMMANDOUTPUT.ZIP");
    }

    public boolean exists() throws IOException {
        return fileInfo.exists();
    }

    /**
     * The cheap checks run first, so the log file is opened only when the file exists and has
     * length.
     */
    public boolean isEmpty() throws IOException {
        return fileInfo.exists() == false || fileInfo.length() == 0 || getLogFile().isEmpty();
    }

    public ILogFile getLogFile() throws IOException {
        ILogFile result = RemoteLogFileFactory.getInstance(getRelativePath(), false);
        return result;
    }

    private LogNamingHelper getNamingHelper() {
        return LogNamingHelper.getInstance();
    }
}
