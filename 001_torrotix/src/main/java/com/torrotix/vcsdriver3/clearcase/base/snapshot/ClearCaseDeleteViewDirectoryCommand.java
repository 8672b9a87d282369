/*
 * Runs the inherited deleteWorkDir and returns null; any CommandException it raises reaches the
 * caller, and this class runs no cleartool call itself.
 */
package com.torrotix.vcsdriver3.clearcase.base.snapshot;

import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Deletes the directory of the snapshot view.
 */
public class ClearCaseDeleteViewDirectoryCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseDeleteViewDirectoryCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
