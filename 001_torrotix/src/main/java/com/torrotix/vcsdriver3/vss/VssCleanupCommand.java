/*
 * Deletes the work directory and returns null; it builds no ss command line at all.
 */
package com.torrotix.vcsdriver3.vss;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the work directory.
 */
public class VssCleanupCommand extends VssCommand {
    private static final long serialVersionUID = 1L;

    public VssCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
