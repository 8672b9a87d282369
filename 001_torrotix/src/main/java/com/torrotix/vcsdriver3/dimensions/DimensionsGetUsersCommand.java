package com.torrotix.vcsdriver3.dimensions;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads who made item revisions in the workset within the date range.
 */
public class DimensionsGetUsersCommand extends DimensionsCommand {
    private static final long serialVersionUID = 1L;

    public DimensionsGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readRevisions());
    }
}
