/*
 * Calls the inherited deleteWorkDir and returns null without running vault.
 */
package com.torrotix.vcsdriver3.vault;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the work directory.
 */
public class VaultCleanupCommand extends VaultCommand {
    private static final long serialVersionUID = 1L;

    public VaultCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
