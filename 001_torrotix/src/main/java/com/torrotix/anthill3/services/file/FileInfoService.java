package com.torrotix.anthill3.services.file;

import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.devilfish.services.file.FileInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Provides methods for acessing information about files in the system.
 * 
 */
public abstract class FileInfoService {
    /**
     * Instance for singleton access.
     */
    private static FileInfoService instance;

    /**
     * Return the singleton instance of the FileInfoService, retrieved via
     * Spring on first access.
     * 
     * @return an instance of the file info service.
     */
    public static FileInfoService getInstance() {
        // The unsynchronized check skips locking once the field is set. createInstance checks
        // again under the lock so only one lookup assigns it.
        if (instance == null) {
            createInstance();
        }

        return instance;
    }

    /**
     * Initialize the internal instance. Used to enforce synchronization.
     */
    private static synchronized void createInstance() {
        if (instance == null) {
            // The bean must be a FileInfoService or the cast throws ClassCastException. A null
            // result leaves the field null, so the next call looks it up again.
            instance = (FileInfoService) SpringSupport.getInstance().getBean(
                    "file-info-service");
        }
    }

    /**
     * Opens the content of the given file as a stream.
     * 
     * @param fileInfo the file to read
     * @return a stream of the file content
     */
    public abstract InputStream getFileInfoAsStream(FileInfo fileInfo)
            throws FileNotFoundException, IOException;

    /**
     * Use to return if files are locally accessible from Anthill
     * 
     * @return true if local file paths can be resolved by Anthill.
     */
    public abstract boolean isFileInfoLocallyAccessible(FileInfo fileInfo);

    /**
     * Retrieves line count from a FileInfo.
     * 
     * @param fi the FileInfo retrieved from the artifact tree search
     * @return Long of the line count
     */
    public abstract Long getFileInfoLineCount(FileInfo fi)
            throws FileNotFoundException, IOException;

    /**
     * Retrieves a set of lines from a FileInfo.
     * 
     * @param fi the FileInfo retrieved from the artifact tree search
     * @param firstLine the first line to get
     * @param lastLine the last line to get
     * @return String of the lines
     */
    public abstract String getFileInfoLines(FileInfo fi, Long firstLine,
            Long lastLine) throws FileNotFoundException, IOException;

    /**
     * Returns line numbers of interest for the file. The client forwards this to the server like
     * the other line queries.
     */
    public abstract List<Integer> getFileInfoPostProcessingLinesOfInterest(
            FileInfo fileInfo) throws FileNotFoundException, IOException;

    /**
     * @param fi the FileInfo retrieved from the artifact tree search
     */
    public abstract Boolean isLogFileFinished(FileInfo fi)
            throws FileNotFoundException, IOException;

}
