package com.torrotix.vcsdriver3.subversion;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads who committed to the module over the date range.
 */
public class SvnGetUsersCommand extends SvnLogCommand {
    private static final long serialVersionUID = 1L;

    public SvnGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readLog(false));
    }
}
