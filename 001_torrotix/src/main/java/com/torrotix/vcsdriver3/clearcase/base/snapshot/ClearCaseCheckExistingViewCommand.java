package com.torrotix.vcsdriver3.clearcase.base.snapshot;

import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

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
