package com.torrotix.vcsdriver3.clearcase.base.snapshot;

import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Updates the snapshot view's load rules to the versions its config spec selects, overwriting
 * hijacked files.
 */
public class ClearCaseUpdateViewCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseUpdateViewCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        updateView();
        return null;
    }
}
