package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.persistent.Persistent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a view of an issue, and the set of buildlives impacted by it.
 */
public final class IssueBuildLifeView 
implements Serializable, Comparable {
    /**
     * Serialization constant
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Converts an array of BuildLives into a an array of IssueBuildLifeViews.
     * 
     * @param blArray, not null
     * @return array of IssueBuildLifeViews
     */
    protected static IssueBuildLifeView[] getViews(BuildLife[] blArray) {
        // Builds one view per distinct issue, using Issue equality, and records each build life
        // under every issue it carries. The array order follows the HashMap and is unspecified.
        Map issue2viewMap = new HashMap();

        for (BuildLife buildLife : blArray) {
            Issue[] issueArray = IssueHelper.getIssueArray(buildLife);
            for (Issue issue : issueArray) {
                IssueBuildLifeView view = (IssueBuildLifeView) issue2viewMap.get(issue);
                if (view == null) {
                    view = new IssueBuildLifeView(issue);
                    issue2viewMap.put(issue, view);
                }
                view.addBuildLife(buildLife);
            }
        }
        
        Collection views = issue2viewMap.values();
        IssueBuildLifeView[] result = new IssueBuildLifeView[views.size()];
        return (IssueBuildLifeView[])views.toArray(result);
    }

    private final Issue issue;
    /**
     * Being a set, this holds each build life once however often it is added. It is transient, so
     * it is not part of the serialized form.
     */
    private transient Set buildLifeSet = new HashSet();

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        buildLifeSet = new HashSet();
    }

    /**
     * Constructor.
     * @param issue
     */
    IssueBuildLifeView(Issue issue) {
        super();
        // The issue is required because equals, hashCode, toString and compareTo all dereference
        // it.
        if (issue == null) {
            throw new NullPointerException("Issue is required");
        }
        this.issue = issue;
    }

    /**
     * Gets the Issue.
     * 
     * @return Issue
     */
    public Issue getIssue() {
        return issue;
    }
    
    /**
     * Gets a sorted List of BuildLifes.
     * 
     * @return buildLifeLIst, not null
     */
    public List getBuildLives() {
        List blList = new ArrayList();
        blList.addAll(buildLifeSet);
        // Each call returns a new list sorted by name, so changing it does not affect the view.
        Collections.sort(blList, new Persistent.NameComparator());
        return blList;
    }
    
    /**
     * Adds to the set of BuildLives for this issue.
     * 
     * @param buildLife, not null
     */
    protected void addBuildLife(BuildLife buildLife) {
        buildLifeSet.add(buildLife);
    }
    
    public BuildLife[] getBuildLifeArray() {
        // Unlike getBuildLives, this array is unsorted and follows the set's order.
        return (BuildLife[])buildLifeSet.toArray(new BuildLife[buildLifeSet.size()]);
    }
    
    /**
     * Equal when the issues are equal.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        boolean result = false;

        // The class must match exactly, and equality then depends only on the issue.
        if (obj != null && obj.getClass() == getClass()) {
            IssueBuildLifeView view = (IssueBuildLifeView) obj;
            result = issue.equals(view.getIssue());
        }
        
        return result;
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // The hash derives only from the issue, matching equals.
        int result = 8 * issue.hashCode();
        
        return result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return issue.toString();
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object obj) {
        // Any object that is not an IssueBuildLifeView compares as 0.
        int result = 0;
        
        if (obj instanceof IssueBuildLifeView) {
            IssueBuildLifeView view = (IssueBuildLifeView) obj;
            
            result = issue.compareTo(view.getIssue());
        }
        
        return result;
    }
}
