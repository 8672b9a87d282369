package com.torrotix.vcsdriver3.cvsdriver;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads the commits to the module within the date range, writes them to the change log file and
 * returns the summary.
 */
public class CvsGetChangelogCommand extends CvsLogCommand {
    private static final long serialVersionUID = 1L;

    public CvsGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readLog());
    }
}
