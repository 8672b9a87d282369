package com.torrotix.vcsdriver3.git;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads the commits of the checked-out history within the date range, with their files, writes
 * them to the change log file and returns the summary.
 */
public class GitGetChangelogCommand extends GitCommand {
    private static final long serialVersionUID = 1L;

    public GitGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readLog(true));
    }
}
