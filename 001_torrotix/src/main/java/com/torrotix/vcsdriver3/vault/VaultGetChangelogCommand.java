package com.torrotix.vcsdriver3.vault;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads the history of the repository path within the date range, writes it to the change log file
 * and returns the summary.
 */
public class VaultGetChangelogCommand extends VaultCommand {
    private static final long serialVersionUID = 1L;

    public VaultGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readHistory());
    }
}
