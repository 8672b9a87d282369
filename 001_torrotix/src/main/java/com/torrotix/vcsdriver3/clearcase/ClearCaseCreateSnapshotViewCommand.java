package com.torrotix.vcsdriver3.clearcase;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Makes the snapshot view of the view tag on the stream, in the work directory.
 */
public class ClearCaseCreateSnapshotViewCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseCreateSnapshotViewCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        createSnapshotView(streamName);
        return null;
    }
}
