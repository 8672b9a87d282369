/*
 * Runs the inherited removeViewPrivateFiles and returns null. Unlike the base snapshot cleanup, it
 * has no flag to keep the files, and the dynamic UCM cleanup inherits this behavior.
 */
package com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview;

import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Cleans the view: deletes the view-private files below the load rules.
 */
public class ClearCaseCleanupCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        removeViewPrivateFiles();
        return null;
    }
}
