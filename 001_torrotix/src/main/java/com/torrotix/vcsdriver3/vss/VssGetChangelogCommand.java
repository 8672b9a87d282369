package com.torrotix.vcsdriver3.vss;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads the project's history within the date range, writes it to the change log file and returns
 * the summary.
 */
public class VssGetChangelogCommand extends VssCommand {
    private static final long serialVersionUID = 1L;

    public VssGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readHistory());
    }
}
