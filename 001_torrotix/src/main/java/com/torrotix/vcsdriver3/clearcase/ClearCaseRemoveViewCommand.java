/*
 * Runs the inherited removeView and returns null, so callers get no result value; any
 * CommandException it raises reaches the caller unchanged.
 */
package com.torrotix.vcsdriver3.clearcase;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Removes the view of the view tag.
 */
public class ClearCaseRemoveViewCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseRemoveViewCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // Shared by the base snapshot remove-view command, which inherits this execute without
        // change.
        removeView();
        return null;
    }
}
