package com.torrotix.bugdriver3;

/**
 * A bug server command that works on one issue.
 */
public interface SingleBugOperation {

    public void setBugId(String bugId);
}
