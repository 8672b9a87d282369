package com.torrotix.vcsdriver3.accurev.newworkspace;

import java.io.Serializable;

/**
 * A workspace listed by accurev show wspaces: its name, its owner, and whether it was removed.
 */
public class AccurevWorkspace implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String userName;
    private final boolean hidden;

    public AccurevWorkspace(String name, String userName, boolean hidden) {
        this.name = name;
        this.userName = userName;
        this.hidden = hidden;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isHidden() {
        return hidden;
    }
}
