package com.torrotix.anthill3.domain.plugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Simple helper class for renaming and keeping track of files that need to be
 * removed after a successful plugin install or rolled back if there is a problem.
 */
class RollBackFileDelete {
    private static final Logger log = Logger.getLogger(RollBackFileDelete.class);
    /**
     * Maps each original absolute path to the absolute path of its renamed ".del" copy.
     */
    private final Map<File, File> toDeleteFileRenames;


    public RollBackFileDelete() {
        toDeleteFileRenames = new HashMap<File, File>();
    }

    /**
     * Renames a file and keeps track of it to either roll back or delete.
     * @param toDelete the file to rename and keep track of
     */
    public void renameAndScheduleForDelete(File toDelete) {
        // Only plain files can be renamed aside and restored.
        if (toDelete.isDirectory()) {
            throw new IllegalArgumentException("Directories are not supported at this time");
        }

        // If the rename fails (for example because a ".del" file already exists on some
        // platforms), the file is left in place and not tracked.
        File tempFile = getTempFile(toDelete);

        // only successfully renamed files are tracked
        if (toDelete.renameTo(tempFile)) {
            toDeleteFileRenames.put(toDelete.getAbsoluteFile(), tempFile.getAbsoluteFile());
        }
    }

    /**
     * Does a rollback of all the backup files renamed with <code>renameAndScheduleForDelete</code>
     */
    public void rollBack() {
        // A failed restore is logged only when the renamed file still exists.
        for(Map.Entry<File, File> deleteFileRename : toDeleteFileRenames.entrySet()) {
            File origFile = deleteFileRename.getKey();
            File delFile = deleteFileRename.getValue() ;
            if(!delFile.renameTo(origFile)) {
                if (delFile.exists()) {
                    log.error("Failed to restore plugin file (" + delFile + ") " +
                            " to original location ( " + origFile +" )");
                }
            }
        }
        // Cleared so that a second rollBack, or a later doDelete, does nothing.
        toDeleteFileRenames.clear();
    }

    /**
     * Does a complete delete of a previously renamed file.
     */
    public void doDelete() {
        // The map is not cleared here. A later rollBack then finds no ".del" files, and its failed
        // renames are not logged.
        for (File deleteFile : toDeleteFileRenames.values()) {
            if (!deleteFile.delete()) {
                if (deleteFile.exists()) {
                    log.error("Failed to delete file " + deleteFile);
                }
            }
        }
    }

    /**
     * returns a file with the given file name plus the extension .del
     */
    protected File getTempFile(File toDelete) {
        // Example: /plugins/a.zip becomes /plugins/a.zip.del. A name with no parent resolves
        // against the working directory.
        File tempFile = new File(toDelete.getParent(), toDelete.getName() + ".del");
        return tempFile;
    }
}
