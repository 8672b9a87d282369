/*
 * Posts one comment on an issue, through XML-RPC addComment on legacy servers or the REST comment
 * endpoint otherwise.
 */
package com.torrotix.bugdriver3.jira;

import com.torrotix.bugdriver3.AddCommentsCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Adds a comment to one issue.
 */
public class JiraAddIssueCommentCommand extends JiraCommand implements AddCommentsCommand {

    private static final long serialVersionUID = 1L;

    public JiraAddIssueCommentCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        if (isLegacy()) {
            String token = rpcLogin();
            // On XML-RPC the issue is read first, so a missing key fails with a plain "Could not
            // locate issue" message rather than with a fault from addComment.
            if (rpcGetIssue(token, bugId) == null) {
                throw new CommandException("Could not locate issue with id " + bugId);
            }
            rpc("addComment", token, bugId, commentBody);
        }
        else {
            requestIssue(bugId, "POST", REST + "/issue/" + enc(bugId) + "/comment", "application/json",
                    obj("body", commentBody).toString());
        }
        return null;
    }
}
