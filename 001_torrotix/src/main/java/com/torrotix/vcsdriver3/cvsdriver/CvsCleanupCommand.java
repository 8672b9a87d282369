package com.torrotix.vcsdriver3.cvsdriver;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the work directory with the checkouts in it.
 */
public class CvsCleanupCommand extends CvsCommand {
    private static final long serialVersionUID = 1L;

    public CvsCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
