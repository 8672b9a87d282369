package com.torrotix.command.file;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.commons.fileutils.FileDeletionResults;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

/**
 * Deletes a file, or a directory with everything in it, where the command runs. The variables in
 * the file's path are resolved there. A symbolic link is deleted, not what it points to.
 */
public class DeleteFileCommand extends Command {

    private static final long serialVersionUID = 1643378839457205016L;

    private final File file;

    public DeleteFileCommand(Set<String> secureValues, File file) {
        super(secureValues);
        if (file == null) {
            throw new IllegalArgumentException("The file must be non-null");
        }
        this.file = file;
    }

    /**
     * @return what was deleted and what could not be, or null when the file does not exist
     */
    @Override
    public Object execute() throws CommandException {
        File target = new File(VString.resolve(file.getPath()));
        if (!target.exists() && !Files.isSymbolicLink(target.toPath())) {
            println("File not found: " + target.getAbsolutePath());
            return null;
        }
        println("Deleting " + target.getAbsolutePath());
        FileDeletionResults results = new FileDeletionResults();
        delete(target, results);
        println("Deleted " + results.filesDeleted + " files/directories");
        if (results.hasFailedDeletions()) {
            println("Failed to delete " + results.getFailedDeletionCount() + " files/directories:");
            for (File failed : results.getFailedDeletionFiles()) {
                println("    " + failed.getAbsolutePath());
            }
        }
        return results;
    }

    private void delete(File target, FileDeletionResults results) throws CommandException {
        if (isAborted()) {
            throw new CommandException("Delete was aborted");
        }
        if (target.isDirectory() && !Files.isSymbolicLink(target.toPath())) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child, results);
                }
            }
        }
        if (target.delete()) {
            results.addDeleted(target);
        }
        else {
            results.addFailed(target);
        }
    }
}
