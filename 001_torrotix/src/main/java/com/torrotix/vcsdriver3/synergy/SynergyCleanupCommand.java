/*
 * Cleanup for Synergy removes the work directory through the inherited deleteWorkDir and returns
 * null, without running ccm or using the session.
 */
package com.torrotix.vcsdriver3.synergy;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the work directory.
 */
public class SynergyCleanupCommand extends SynergyCommand {
    private static final long serialVersionUID = 1L;

    public SynergyCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
