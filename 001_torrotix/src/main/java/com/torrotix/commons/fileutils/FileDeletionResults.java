package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a recursive delete did: how many files and directories it removed and which it could not.
 */
public class FileDeletionResults implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The number of files and directories deleted. */
    public int filesDeleted = 0;

    private final List<File> failed = new ArrayList<File>();

    public FileDeletionResults() {
    }

    public void addDeleted(File file) {
        filesDeleted++;
    }

    public void addFailed(File file) {
        failed.add(file);
    }

    public boolean hasFailedDeletions() {
        return !failed.isEmpty();
    }

    public int getFailedDeletionCount() {
        return failed.size();
    }

    public File[] getFailedDeletionFiles() {
        return failed.toArray(new File[failed.size()]);
    }

    /**
     * Adds the other results to these; null adds nothing.
     */
    public void merge(FileDeletionResults other) {
        if (other != null) {
            filesDeleted += other.filesDeleted;
            failed.addAll(other.failed);
        }
    }
}
