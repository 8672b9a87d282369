package com.torrotix.vcsdriver3.vss;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads who changed the project within the date range.
 */
public class VssGetUsersCommand extends VssCommand {
    private static final long serialVersionUID = 1L;

    public VssGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readHistory());
    }
}
