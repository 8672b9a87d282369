package com.torrotix.vcsdriver3.clearcase.base.snapshot;

import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Makes the snapshot view of the view tag in the work directory.
 */
public class ClearCaseCreateViewCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseCreateViewCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        createSnapshotView(null);
        return null;
    }
}
