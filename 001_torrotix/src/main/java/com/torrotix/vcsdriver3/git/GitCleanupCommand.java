package com.torrotix.vcsdriver3.git;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the work directory and the clones in it.
 */
public class GitCleanupCommand extends GitCommand {
    private static final long serialVersionUID = 1L;

    public GitCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
