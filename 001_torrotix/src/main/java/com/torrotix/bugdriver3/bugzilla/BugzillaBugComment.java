package com.torrotix.bugdriver3.bugzilla;

import java.io.Serializable;

/**
 * One comment of a Bugzilla bug; the first one is the bug's description.
 */
public class BugzillaBugComment implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String author;
    private final String time;
    private final String text;

    public BugzillaBugComment(String author, String time, String text) {
        this.author = author;
        this.time = time;
        this.text = text;
    }

    public String getAuthor() {
        return author;
    }

    public String getTime() {
        return time;
    }

    public String getText() {
        return text;
    }
}
