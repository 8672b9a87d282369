package com.torrotix.vcsdriver3.starteam;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads who made file revisions in the folder within the date range.
 */
public class StarTeamGetUsersCommand extends StarTeamCommand {
    private static final long serialVersionUID = 1L;

    public StarTeamGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readHistory());
    }
}
