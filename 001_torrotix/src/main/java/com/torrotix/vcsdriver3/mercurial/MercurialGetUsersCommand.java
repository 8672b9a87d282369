package com.torrotix.vcsdriver3.mercurial;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads who committed to the clone within the date range.
 */
public class MercurialGetUsersCommand extends MercurialCommand {
    private static final long serialVersionUID = 1L;

    public MercurialGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readLog(false));
    }
}
