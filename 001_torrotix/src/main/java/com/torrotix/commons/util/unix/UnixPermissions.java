package com.torrotix.commons.util.unix;

import java.io.Serializable;

/**
 * The owner, group and permission bits (e.g. 0755) of a file on a Unix file system.
 */
public class UnixPermissions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int mode;
    private final String user;
    private final String group;

    public UnixPermissions(int mode, String user, String group) {
        this.mode = mode;
        this.user = user;
        this.group = group;
    }

    public int getMode() {
        return mode;
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public String toString() {
        return Integer.toOctalString(mode) + " " + user + ":" + group;
    }
}
