package com.torrotix.vcsdriver3;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What a get-changelog or get-users command reports back: how many change sets it found, the date
 * of the newest one, and for each committer the date of that committer's newest change set.
 */
public class ChangeLogSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    private int changeCount = 0;
    private Date latestChangeSetDate = null;
    private final Map<String, Date> user2DateMap = new HashMap<String, Date>();

    public ChangeLogSummary() {
    }

    /**
     * Builds the summary of all change sets of the given change log.
     */
    public ChangeLogSummary(ChangeLog changeLog) {
        if (changeLog != null) {
            for (ChangeSet changeSet : changeLog.getChangeSetList()) {
                addChangeSet(changeSet);
            }
        }
    }

    /**
     * Counts one change set.
     */
    public void addChangeSet(ChangeSet changeSet) {
        addChange(changeSet.getUser(), changeSet.getDate());
    }

    /**
     * Counts one change by the given user at the given date (either may be null).
     */
    public void addChange(String user, Date date) {
        changeCount++;
        if (date != null && (latestChangeSetDate == null || date.after(latestChangeSetDate))) {
            latestChangeSetDate = date;
        }
        if (user != null) {
            Date known = user2DateMap.get(user);
            if (known == null || (date != null && date.after(known))) {
                user2DateMap.put(user, date);
            }
        }
    }

    public int getChangeCount() {
        return changeCount;
    }

    /**
     * @return the date of the newest change set, or null when there was none
     */
    public Date getLatestChangeSetDate() {
        return latestChangeSetDate;
    }

    /**
     * @return each committer mapped to the date of the committer's newest change set
     */
    public Map<String, Date> getUser2DateMap() {
        return user2DateMap;
    }

    @Override
    public String toString() {
        return changeCount + " change set(s), latest " + latestChangeSetDate + ", users " + user2DateMap.keySet();
    }
}
