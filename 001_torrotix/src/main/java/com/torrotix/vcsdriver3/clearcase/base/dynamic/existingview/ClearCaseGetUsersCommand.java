package com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview;

import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Reads who checked in below the load rules since the start date.
 */
public class ClearCaseGetUsersCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readHistory());
    }
}
