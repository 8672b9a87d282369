/*
 * Appends a comment by reading the defect's dev-comments, adding the new text and writing the
 * field back, as two separate requests.
 */
package com.torrotix.bugdriver3.mqc;

import com.torrotix.bugdriver3.AddCommentsCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Appends a comment to the comments (dev-comments) of one defect.
 */
public class QualityCenterAddCommentCommand extends QualityCenterCommand implements AddCommentsCommand {

    private static final long serialVersionUID = 1L;

    public QualityCenterAddCommentCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        authenticate();
        String path = defectsPath() + "/" + enc(bugId);
        String old = fields(xml(requestIssue(bugId, "GET", path, null, null))).get("dev-comments");
        // The text is HTML-escaped and its line breaks become br tags. The ampersand goes first so
        // the entities added after it are not escaped again, e.g. "a<b\nc" becomes "a&lt;b<br>c".
        String comment = (commentBody == null ? "" : commentBody).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\r\n", "<br>").replace("\n", "<br>");
        // An empty or missing field takes the comment alone; otherwise a br tag separates old and
        // new.
        String comments = old == null || old.length() == 0 ? comment : old + "<br>" + comment;
        requestIssue(bugId, "PUT", path, "application/xml", xmlText(entity(map("dev-comments", comments))));
        return null;
    }
}
