package com.torrotix.vcsdriver3.starteam;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads the folder's file revisions made within the date range, writes them to the change log file
 * and returns the summary.
 */
public class StarTeamGetChangelogCommand extends StarTeamCommand {
    private static final long serialVersionUID = 1L;

    public StarTeamGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readHistory());
    }
}
