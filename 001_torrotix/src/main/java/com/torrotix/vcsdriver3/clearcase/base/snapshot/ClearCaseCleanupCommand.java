/*
 * Either deletes view-private files through the inherited removeViewPrivateFiles or only prints
 * that they are kept. The choice comes from a flag that is set before execute, which returns null.
 */
package com.torrotix.vcsdriver3.clearcase.base.snapshot;

import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Cleans the snapshot view: deletes the view-private files below the load rules when asked.
 */
public class ClearCaseCleanupCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, so nothing is deleted unless setRemoveViewPrivateFiles(true) is called
     * first.
     */
    private boolean removeViewPrivateFiles;

    public ClearCaseCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        if (removeViewPrivateFiles) {
            removeViewPrivateFiles();
        }
        else {
            println("Keeping the view-private files of " + getViewDir());
        }
        return null;
    }

    public void setRemoveViewPrivateFiles(boolean removeViewPrivateFiles) {
        this.removeViewPrivateFiles = removeViewPrivateFiles;
    }
}
