package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.integration.issues.IssueFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The IssueHelper class provides an easier way to find integration issues.
 * 
 */
public final class IssueHelper {
    
    /**
     * Get all the issues in the current BuildLife.
     * 
     * @return All the issues for the current BuildLife.
     */
    public static Issue[] getIssueArray() {
        // Delegates to the BuildLife overload with whatever BuildLifeLookup reports as the current
        // BuildLife.
        return getIssueArray(BuildLifeLookup.getCurrent());
    }
    
    /**
     * Get a List of issues for a specific BuildLife.
     * 
     * @param buildLife A BuildLife.
     * @return A List of issues from the BuildLife.
     */
    public static List<Issue> getIssues(BuildLife buildLife) {
        List<Issue> issueList = new ArrayList<Issue>();
        // The result is a new ArrayList, so callers may add or remove issues without touching the
        // array from the factory.
        Collections.addAll(issueList, getIssueArray(buildLife));
        return issueList;
    }

    /**
     * Get all the issues from a BuildLife.
     * 
     * @param buildLife A BuildLife.
     * @return Array of all the issues for the BuildLife.
     */
    public static Issue[] getIssueArray(BuildLife buildLife) {
        try {
            // Issues come back in the order the factory restores them; no sorting is applied here.
            Issue[] issues = IssueFactory.getInstance().restoreAllForBuildLife(buildLife);
            return issues;
        }
        catch (PersistenceException e) {
            // The checked PersistenceException is rethrown unchecked so script callers need no
            // throws clause; the original stays attached as the cause.
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * Get all issues since a BuildLife's parent and up to the provided BuildLife
     * inclusive.
     * 
     * @param buildLife The BuildLife to stop at.
     * @param since The oldest BuildLife to collect issues from.
     * @return An array of the issues from each BuildLife.
     */
    public static Issue[] getIssueArraySince(BuildLife buildLife, BuildLife since) {
        List resultList = getIssuesSince(buildLife, since);
        Issue[] result = new Issue[resultList.size()];
        // The array is sized to the list, so toArray fills this same array instead of allocating
        // another.
        resultList.toArray(result);
        return result;
    }
    
    /**
     * Get all issues since a BuildLife's parent and up to the provided
     * BuildLife inclusive.
     * 
     * @param buildLife The BuildLife to stop at.
     * @param since The oldest BuildLife to collect issues from.
     * @return A list of the issues from each BuildLife.
     */
    public static List getIssuesSince(BuildLife buildLife, BuildLife since) {
        List result = new ArrayList();
        BuildLife[] buildLifeArray = BuildLifeLookup.getBuildLivesSince(buildLife, since);
        // The set drops an issue found in more than one BuildLife, as judged by Issue equality,
        // but its iteration order is arbitrary.
        Set logSet = new HashSet();
        for (BuildLife life : buildLifeArray) {
            logSet.addAll(getIssues(life));
        }
        result.addAll(logSet);
        // Sorting by name gives a predictable order; the sort is stable, so issues with equal
        // names keep the set's order.
        Collections.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Get all issues from a specific BuildLife and collect them for all BuildLives
     * up to the particular BuildLife.
     *
     * @param buildLife The BuildLife upto which to collect issues.
     * @param since The oldest BuildLife to check for issues.
     * @return An array of the compiled list of IssueBuildLifeViews.
     */
    public static IssueBuildLifeView[] getIssueViewArrayWithDependencies(BuildLife buildLife, BuildLife since) {
        BuildLife[] blArray = BuildLifeLookup.getBuildLivesSinceWithDependencies(buildLife, since);
        IssueBuildLifeView[] views = IssueBuildLifeView.getViews(blArray);
        // Relies on the natural ordering of IssueBuildLifeView.
        Arrays.sort(views);
        return views;
    }

    /**
     * Get all issues from a specific BuildLife and collect them for all BuildLives
     * up to the particular BuildLife.
     *
     * @param buildLife The BuildLife upto which to collect issues.
     * @param since The oldest BuildLife to check for issues.
     * @return A list of the compiled IssueBuildLifeViews.
     */
    public static List<IssueBuildLifeView> getIssueViewsWithDependencies(BuildLife buildLife, BuildLife since) {
        List<IssueBuildLifeView> result = new ArrayList<IssueBuildLifeView>();
        Collections.addAll(result, getIssueViewArrayWithDependencies(buildLife, since));
        return result;
    }
    
    /**
     * Does this build have issues?
     * 
     * @param buildLife
     * @return True if the BuildLife has issues; false if there are not issues.
     */
    public static boolean hasIssues(final BuildLife buildLife) {
        // A persistence failure surfaces as PersistenceRuntimeException rather than as a false
        // result.
        return getIssueArray(buildLife).length > 0;
    }
    
    /**
     * Private constructor; the class offers only static methods.
     */
    private IssueHelper() {
        // empty
    }
}
