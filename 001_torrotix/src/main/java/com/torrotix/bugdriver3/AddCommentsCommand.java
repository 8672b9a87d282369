package com.torrotix.bugdriver3;

/**
 * A bug server command that adds a comment to one issue. When the issue does not exist its
 * execution fails with a message starting with "Could not locate issue with id".
 */
public interface AddCommentsCommand extends SingleBugOperation {

    public void setCommentBody(String commentBody);
}
