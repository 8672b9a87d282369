package com.torrotix.vcsdriver3.tfs;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads who checked in change sets to the module.
 */
public class TfsGetUsersCommand extends TfsCommand {
    private static final long serialVersionUID = 1L;

    public TfsGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readHistory(false));
    }
}
