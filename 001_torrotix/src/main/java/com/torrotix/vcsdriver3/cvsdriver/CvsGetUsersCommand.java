package com.torrotix.vcsdriver3.cvsdriver;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads who committed to the checkout within the date range.
 */
public class CvsGetUsersCommand extends CvsLogCommand {
    private static final long serialVersionUID = 1L;

    public CvsGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readLog());
    }
}
