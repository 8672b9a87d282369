/*
 * Appends the comment body to one work item's System.History field with a single JSON patch sent
 * to the item's path. A null commentBody leaves the patch empty, because patch omits null values.
 */
package com.torrotix.bugdriver3.tfs;

import com.torrotix.bugdriver3.AddCommentsCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Adds a comment to the history of one work item.
 */
public class TfsAddCommentCommand extends TfsCommand implements AddCommentsCommand {

    private static final long serialVersionUID = 1L;

    public TfsAddCommentCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        requestIssue(bugId, "PATCH", itemPath(bugId), PATCH_TYPE, patch("System.History", commentBody));
        return null;
    }
}
