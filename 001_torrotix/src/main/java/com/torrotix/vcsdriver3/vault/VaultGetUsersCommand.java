package com.torrotix.vcsdriver3.vault;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads who changed the repository path within the date range.
 */
public class VaultGetUsersCommand extends VaultCommand {
    private static final long serialVersionUID = 1L;

    public VaultGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readHistory());
    }
}
