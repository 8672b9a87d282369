package com.torrotix.vcsdriver3.git;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads who committed to the checked-out history within the date range.
 */
public class GitGetUsersCommand extends GitCommand {
    private static final long serialVersionUID = 1L;

    public GitGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readLog(false));
    }
}
