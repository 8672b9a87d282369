package com.torrotix.vcsdriver3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The change sets one get-changelog command read from a repository.
 */
public class ChangeLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<ChangeSet> changeSetList = new ArrayList<ChangeSet>();

    public ChangeLog() {
    }

    public void addChangeSet(ChangeSet changeSet) {
        changeSetList.add(changeSet);
    }

    /**
     * @return an unmodifiable view of the change sets, in the order they were added
     */
    public List<ChangeSet> getChangeSetList() {
        return Collections.unmodifiableList(changeSetList);
    }

    public ChangeSet[] getChangeSetArray() {
        return changeSetList.toArray(new ChangeSet[changeSetList.size()]);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this
            || (obj instanceof ChangeLog && changeSetList.equals(((ChangeLog) obj).changeSetList));
    }

    @Override
    public int hashCode() {
        return changeSetList.hashCode();
    }
}
