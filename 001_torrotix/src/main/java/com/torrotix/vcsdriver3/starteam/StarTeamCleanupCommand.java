/*
 * Deletes the work directory and returns null.
 */
package com.torrotix.vcsdriver3.starteam;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the work directory.
 */
public class StarTeamCleanupCommand extends StarTeamCommand {
    private static final long serialVersionUID = 1L;

    public StarTeamCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
