/*
 * Deletes the work directory through the inherited deleteWorkDir without running accurev, and
 * always returns null.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the workspace directory.
 */
public class AccurevCleanupCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    public AccurevCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
