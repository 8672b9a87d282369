/*
 * Calls the inherited deleteWorkDir and returns null without running any tf command line.
 */
package com.torrotix.vcsdriver3.tfs;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the work directory.
 */
public class TfsCleanupCommand extends TfsCommand {
    private static final long serialVersionUID = 1L;

    public TfsCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
