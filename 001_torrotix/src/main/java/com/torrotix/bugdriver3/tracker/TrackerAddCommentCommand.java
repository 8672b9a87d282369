/*
 * Posts the set comment as a note to one issue at its project-scoped notes path.
 */
package com.torrotix.bugdriver3.tracker;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Adds a note to one issue.
 */
public class TrackerAddCommentCommand extends TrackerCommand {

    private static final long serialVersionUID = 1L;

    private String id;
    private String comment;

    public TrackerAddCommentCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public Object execute() throws CommandException {
        // The id goes to requestIssue and into the path. For id 42 in project Demo the body is
        // posted to /projects/Demo/issues/42/notes.
        requestIssue(id, "POST", issuePath(id) + "/notes", "application/json",
                obj("text", comment).toString());
        return null;
    }
}
