package com.torrotix.vcsdriver3.clearcase;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Checks whether the snapshot view of the view tag exists.
 *
 * The result is a Boolean.
 */
public class ClearCaseCheckExistingViewCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseCheckExistingViewCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return Boolean.valueOf(viewExists());
    }
}
