/*
 * Removes the work directory through the inherited deleteWorkDir and returns null; it builds no
 * dmcli command line itself.
 */
package com.torrotix.vcsdriver3.dimensions;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the work directory.
 */
public class DimensionsCleanupCommand extends DimensionsCommand {
    private static final long serialVersionUID = 1L;

    public DimensionsCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
