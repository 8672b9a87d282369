package com.torrotix.anthill3.dashboard.changes;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This Comparator is used to compare ChangeSets by date.
 */
public class ChangeSetComparator implements Comparator<ChangeSet>, Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Newest first: comparing cs2 to cs1 reverses date order, so a later set sorts before an
     * earlier one. If either argument is null, instanceof fails and the result is 0.
     */
    @Override
    public int compare(ChangeSet cs1, ChangeSet cs2) {
        int result = 0;
        
        if (cs1 instanceof ChangeSet && cs2 instanceof ChangeSet) {
            // Compare them so the more recent changeset is first.
            if (cs1.getDate() == null || cs2.getDate() == null) {
                // A set without a date sorts after any set that has one.
                result = (cs1.getDate() == null ? 1 : 0) - (cs2.getDate() == null ? 1 : 0);
            } else {
                result = cs2.getDate().compareTo(cs1.getDate());
            }
        }
        
        return result;
    }

}
