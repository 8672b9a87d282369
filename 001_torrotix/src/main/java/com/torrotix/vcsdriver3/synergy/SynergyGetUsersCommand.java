/*
 * Passes the tasks from the inherited readTasks, called with no date format and false, to
 * summarizeUsers and returns that summary unchanged.
 */
package com.torrotix.vcsdriver3.synergy;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads who completed tasks within the date range.
 */
public class SynergyGetUsersCommand extends SynergyCommand {
    private static final long serialVersionUID = 1L;

    public SynergyGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readTasks(null, false));
    }
}
