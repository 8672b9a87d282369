package com.torrotix.vcsdriver3.mercurial;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads the change sets of the clone within the date range, with their files, writes them to the
 * change log file and returns the summary.
 */
public class MercurialGetChangelogCommand extends MercurialCommand {
    private static final long serialVersionUID = 1L;

    public MercurialGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readLog(true));
    }
}
