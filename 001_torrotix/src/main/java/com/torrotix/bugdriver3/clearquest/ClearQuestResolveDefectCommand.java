/*
 * Resolves one defect by running its Resolve action with a Resolution field taken from
 * setResolution.
 */
package com.torrotix.bugdriver3.clearquest;

import com.torrotix.bugdriver3.SingleBugOperation;
import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Runs the Resolve action on one defect with the given resolution.
 */
public class ClearQuestResolveDefectCommand extends ClearQuestCommand implements SingleBugOperation {

    private static final long serialVersionUID = 1L;

    private String resolution;

    public ClearQuestResolveDefectCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    @Override
    public Object execute() throws CommandException {
        // The resolution is passed as set, so an unset one goes as null. The command has no result
        // and always returns null.
        runAction(bugId, "Resolve", "Resolution", resolution);
        return null;
    }
}
