/*
 * Resolves the workspace path and deletes that directory and everything under it with commons-io
 * FileUtils.forceDelete, then returns null.
 */
package com.torrotix.vcsdriver3.perforce;

import com.torrotix.command.CommandException;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Deletes the client's workspace directory.
 */
public class PerforceCleanupCommand extends PerforceCommand {
    private static final long serialVersionUID = 1L;

    public PerforceCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // An unset or empty workspace path is an error, so nothing is deleted unless a directory
        // is named.
        if (workspacePath == null || workspacePath.isEmpty()) {
            throw new CommandException("No workspace directory to clean up");
        }
        File dir = new File(workspacePath.getResolvedStr());
        println("Deleting " + dir.getAbsolutePath());
        try {
            // A directory that is already gone is no error: the command only prints the path and
            // returns.
            if (dir.exists()) {
                FileUtils.forceDelete(dir);
            }
        }
        catch (IOException e) {
            // The IOException is rethrown as a CommandException that keeps it as the cause.
            throw new CommandException("Unable to delete " + dir + ": " + e.getMessage(), e);
        }
        return null;
    }
}
