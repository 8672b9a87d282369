package com.torrotix.vcsdriver3.tfs;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads the module's change sets with their items, writes them to the change log file and returns
 * the summary.
 */
public class TfsGetChangelogCommand extends TfsCommand {
    private static final long serialVersionUID = 1L;

    public TfsGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readHistory(true));
    }
}
