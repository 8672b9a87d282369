/*
 * Adds a note by running a defect's Modify action with Notes_Entry set to the comment. bugId and
 * commentBody come from the inherited state and are set before execute.
 */
package com.torrotix.bugdriver3.clearquest;

import com.torrotix.bugdriver3.AddCommentsCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Adds a note (Notes_Entry) to one defect through its Modify action.
 */
public class ClearQuestAddCommentCommand extends ClearQuestCommand implements AddCommentsCommand {

    private static final long serialVersionUID = 1L;

    public ClearQuestAddCommentCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // A null commentBody sends no fields, so the action runs without a note.
        runAction(bugId, "Modify", "Notes_Entry", commentBody);
        return null;
    }
}
