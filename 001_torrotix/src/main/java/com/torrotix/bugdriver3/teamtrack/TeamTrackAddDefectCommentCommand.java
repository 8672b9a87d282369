/*
 * Posts one note, made of the set title and the inherited commentBody, to the notes path of the
 * item named by bugId.
 */
package com.torrotix.bugdriver3.teamtrack;

import com.torrotix.bugdriver3.AddCommentsCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Adds a note with a title to one item.
 */
public class TeamTrackAddDefectCommentCommand extends TeamTrackCommand implements AddCommentsCommand {

    private static final long serialVersionUID = 1L;

    private String title;

    public TeamTrackAddDefectCommentCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Object execute() throws CommandException {
        // bugId is passed to requestIssue and also, encoded through itemPath, into a path such as
        // /rest/items/{id}/notes.
        requestIssue(bugId, "POST", itemPath(bugId) + "/notes", "application/json",
                obj("title", title, "text", commentBody).toString());
        return null;
    }
}
