package com.torrotix.vcsdriver3.clearcase.ucm.dynamic;

import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Reads the check-ins below the load rules within the date range, writes them to the change
 * log file and returns the summary.
 */
public class ClearCaseGetChangelogCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readHistory());
    }
}
