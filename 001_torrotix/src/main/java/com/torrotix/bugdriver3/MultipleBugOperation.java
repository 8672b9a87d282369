package com.torrotix.bugdriver3;

/**
 * A bug server command that works on several issues at once.
 */
public interface MultipleBugOperation {

    public void addBugId(String bugId);
}
