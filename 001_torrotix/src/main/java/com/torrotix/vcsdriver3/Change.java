/*
 * Holds one changed file as three nullable strings, set through the constructor or the setters,
 * with value equality over all three.
 */
package com.torrotix.vcsdriver3;

import java.io.Serializable;

import org.apache.commons.lang3.ObjectUtils;

/**
 * One file touched by a change set: its path, the kind of change (added, modified, deleted, ...)
 * and the revision the file has after the change.
 */
public class Change implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path;
    private String type;
    private String revNum;

    /**
     * Leaves all three fields null, to be filled in through the setters.
     */
    public Change() {
    }

    public Change(String path, String type, String revNum) {
        this.path = path;
        this.type = type;
        this.revNum = revNum;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRevNum() {
        return revNum;
    }

    public void setRevNum(String revNum) {
        this.revNum = revNum;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Change) {
            Change other = (Change) obj;
            result = ObjectUtils.equals(path, other.path)
                && ObjectUtils.equals(type, other.type)
                && ObjectUtils.equals(revNum, other.revNum);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Type is left out of the hash. This still agrees with equals, since equal changes share
        // path and revNum, but changes that differ only in type get the same hash.
        return ObjectUtils.hashCode(path) * 31 + ObjectUtils.hashCode(revNum);
    }

    @Override
    public String toString() {
        // Example: type "modified", path "a/b.txt" and revNum "12" give "modified a/b.txt (12)".
        // With a null revNum the parenthesis is left out.
        return type + " " + path + (revNum == null ? "" : " (" + revNum + ")");
    }
}
