/*
 * Posts one comment to a bug through the Bugzilla REST comment endpoint. requestIssue, enc and
 * body come from the base classes, and body also adds the additional form fields.
 */
package com.torrotix.bugdriver3.bugzilla;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Adds a comment to one bug.
 */
public class BugzillaAddCommentCommand extends BugzillaCommand {

    private static final long serialVersionUID = 1L;

    private String id;
    private String comment;

    public BugzillaAddCommentCommand(Set<String> secureValues) {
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
        // The id is encoded into the path. A null comment is left out of the body.
        requestIssue(id, "POST", "/rest/bug/" + enc(id) + "/comment", "application/json",
                body("comment", comment));
        return null;
    }
}
