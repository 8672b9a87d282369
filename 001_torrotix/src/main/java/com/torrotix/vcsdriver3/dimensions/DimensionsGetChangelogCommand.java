package com.torrotix.vcsdriver3.dimensions;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads the item revisions of the workset made within the date range, writes them to the change
 * log file and returns the summary.
 */
public class DimensionsGetChangelogCommand extends DimensionsCommand {
    private static final long serialVersionUID = 1L;

    public DimensionsGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readRevisions());
    }
}
