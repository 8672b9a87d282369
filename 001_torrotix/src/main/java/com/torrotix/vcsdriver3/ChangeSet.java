package com.torrotix.vcsdriver3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One commit read from a repository: who made it, when, with which comment, and the files it
 * touched. Change sets order by date, then id, then user.
 */
public class ChangeSet implements Serializable, Comparable<ChangeSet> {
    private static final long serialVersionUID = 1L;

    /** Line separator of {@link #getComment()}, the same one the stored change sets use. */
    private static final String COMMENT_LINE_SEPARATOR = "\r\n";

    private String id;
    private Date date;
    private String user;
    private String module;
    private String branch;
    private final List<String> commentLineList = new ArrayList<String>();
    private final List<Change> changeList = new ArrayList<Change>();
    private final Properties properties = new Properties();

    public ChangeSet() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    /**
     * @return the comment lines joined by CR LF, or null when the change set has no comment
     */
    public String getComment() {
        String result = null;
        if (!commentLineList.isEmpty()) {
            result = StringUtils.join(commentLineList, COMMENT_LINE_SEPARATOR);
        }
        return result;
    }

    /**
     * Replaces the comment by the lines of the given text (split on CR LF, LF or CR). Trailing
     * empty lines are dropped.
     */
    public void setComment(String comment) {
        commentLineList.clear();
        if (comment != null) {
            String[] lines = comment.split("\r\n|\n|\r", -1);
            int end = lines.length;
            while (end > 0 && lines[end - 1].trim().length() == 0) {
                end--;
            }
            for (int i = 0; i < end; i++) {
                commentLineList.add(lines[i]);
            }
        }
    }

    public void addCommentLine(String line) {
        commentLineList.add(line);
    }

    /**
     * @return an unmodifiable view of the comment lines
     */
    public List<String> getCommentLineStringList() {
        return Collections.unmodifiableList(commentLineList);
    }

    public void addChange(Change change) {
        changeList.add(change);
    }

    public Change[] getChangeArray() {
        return changeList.toArray(new Change[changeList.size()]);
    }

    public List<Change> getChangeList() {
        return Collections.unmodifiableList(changeList);
    }

    /**
     * Removes the given change from this change set.
     */
    public void removeChange(Change change) {
        changeList.remove(change);
    }

    /**
     * @return the driver specific properties of this change set (the live object)
     */
    public Properties getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public int compareTo(ChangeSet other) {
        int result = compare(date, other.date);
        if (result == 0) {
            result = compare(id, other.id);
        }
        if (result == 0) {
            result = compare(user, other.user);
        }
        return result;
    }

    private static <T extends Comparable<T>> int compare(T a, T b) {
        int result;
        if (a == null) {
            result = b == null ? 0 : -1;
        }
        else if (b == null) {
            result = 1;
        }
        else {
            result = a.compareTo(b);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj == this) {
            result = true;
        }
        else if (obj instanceof ChangeSet) {
            ChangeSet other = (ChangeSet) obj;
            result = ObjectUtils.equals(id, other.id)
                && ObjectUtils.equals(date, other.date)
                && ObjectUtils.equals(user, other.user)
                && ObjectUtils.equals(module, other.module)
                && ObjectUtils.equals(branch, other.branch)
                && commentLineList.equals(other.commentLineList)
                && changeList.equals(other.changeList);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = ObjectUtils.hashCode(id);
        result = result * 31 + ObjectUtils.hashCode(date);
        result = result * 31 + ObjectUtils.hashCode(user);
        return result;
    }

    @Override
    public String toString() {
        return "ChangeSet[" + id + ", " + user + ", " + date + ", " + changeList.size() + " change(s)]";
    }
}
