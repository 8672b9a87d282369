/*
 * Cleanup for Subversion removes the work directory through the inherited deleteWorkDir and
 * returns null; it runs no svn command.
 */
package com.torrotix.vcsdriver3.subversion;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the working copy.
 */
public class SvnCleanupCommand extends SvnCommand {
    private static final long serialVersionUID = 1L;

    public SvnCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
