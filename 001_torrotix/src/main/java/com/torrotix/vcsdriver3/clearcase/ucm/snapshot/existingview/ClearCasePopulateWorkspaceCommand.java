package com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview;

import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Updates the snapshot view's load rules to the versions its stream selects, overwriting hijacked
 * files.
 */
public class ClearCasePopulateWorkspaceCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    public ClearCasePopulateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        updateView();
        return null;
    }
}
