/*
 * Removes the Harvest work directory by calling the inherited deleteWorkDir; no Harvest command
 * line is built or run, and the result is always null.
 */
package com.torrotix.vcsdriver3.harvest;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the work directory.
 */
public class HarvestCleanupCommand extends HarvestCommand {
    private static final long serialVersionUID = 1L;

    public HarvestCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
