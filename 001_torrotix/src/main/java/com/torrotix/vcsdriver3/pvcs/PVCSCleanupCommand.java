/*
 * Deletes the work directory and returns null.
 */
package com.torrotix.vcsdriver3.pvcs;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the work directory.
 */
public class PVCSCleanupCommand extends PVCSCommand {
    private static final long serialVersionUID = 1L;

    public PVCSCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
