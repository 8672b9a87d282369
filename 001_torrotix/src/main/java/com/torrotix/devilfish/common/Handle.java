package com.torrotix.devilfish.common;

import java.io.Serializable;

/**
 * Names a piece of work started by a service, such as a command run by the command service, so
 * that it can be found again later. The id is unique; the path tells where the work keeps its
 * files on the host that runs it.
 */
public class Handle implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    private final String path;

    public Handle(String id, String path) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        this.id = id;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Handle && ((Handle) obj).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Handle[" + id + ", " + path + "]";
    }
}
