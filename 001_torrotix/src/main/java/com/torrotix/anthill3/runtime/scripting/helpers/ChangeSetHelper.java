/*
 * Collects the repository change sets recorded on build lives, for one build life, for its
 * dependencies, for a range since an earlier build life, or for an issue. The build-life methods
 * unwrap each BuildLifeChangeSet into its RepositoryChangeSet. Range and dependency lookups come
 * from BuildLifeLookup and DependencyHelper, and results are de-duplicated through hash sets. The
 * List forms return new mutable lists.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeChangeSet;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSetFactory;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ChangeSetHelper {
    
    private ChangeSetHelper() {
    }
    
    /**
     * Uses the build life that BuildLifeLookup.getCurrent() returns.
     */
    public static RepositoryChangeSet[] getChangeSetArray() {
        return getChangeSetArray(BuildLifeLookup.getCurrent());
    }
    
    /**
     * Wraps persistence failures in an unchecked exception that keeps the message and the cause.
     */
    public static RepositoryChangeSet[] getChangeSetArray(Issue issue) {
        try {
            return RepositoryChangeSetFactory.getInstance().restoreAllForIssue(issue);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Copies into an ArrayList because Arrays.asList alone would give a fixed-size list.
     */
    public static List<RepositoryChangeSet> getChangeSets(BuildLife buildLife) {
        return new ArrayList<RepositoryChangeSet>(Arrays.asList(getChangeSetArray(buildLife)));
    }
    
    /**
     * One change set per BuildLifeChangeSet entry, with the same length and order.
     */
    public static RepositoryChangeSet[] getChangeSetArray(BuildLife buildLife) {
        BuildLifeChangeSet[] blChangeSets = buildLife.getChangeSetArray();
        RepositoryChangeSet[] changeSets = new RepositoryChangeSet[blChangeSets.length];
        for (int i = 0; i < blChangeSets.length; i++) {
            changeSets[i] = blChangeSets[i].getChangeSet();
        }
        return changeSets;
    }

    public static Set<RepositoryChangeSet> getChangeSetsWithDependencies(BuildLife buildLife) {
        final Set<RepositoryChangeSet> changeSetSet = new HashSet<RepositoryChangeSet>();

        changeSetSet.addAll(getChangeSets(buildLife));

        // Covers the whole dependency tree that DependencyHelper returns; entries that are not
        // BuildLife instances add nothing.
        for (CodestationCompatableBuildLife depBuildLife : DependencyHelper.getDependenciesRecursively(buildLife)) {
            if (depBuildLife instanceof BuildLife) {
                changeSetSet.addAll(getChangeSets((BuildLife) depBuildLife));
            }
        }

        return changeSetSet;
    }

    public static Set<RepositoryChangeSet> getChangeSetsWithDependenciesInContext(BuildLife buildLife) {
        final Set<RepositoryChangeSet> changeSetSet = new HashSet<RepositoryChangeSet>();

        // The context is the request batch id of the build life's originating request.
        final Long contextId = buildLife.getOriginatingRequest().getRequestBatchId();

        changeSetSet.addAll(getChangeSets(buildLife));

        for (CodestationCompatableBuildLife depBuildLife : DependencyHelper.getDependenciesRecursively(buildLife)) {
            if (depBuildLife instanceof BuildLife) {
                final Long depContextId = ((BuildLife) depBuildLife).getOriginatingRequest().getRequestBatchId();
                // A dependency counts only when its originating request is in the same batch, so
                // dependencies built in other batches add no change sets.
                if (contextId.equals(depContextId)) {
                    changeSetSet.addAll(getChangeSets((BuildLife) depBuildLife));
                }
            }
        }

        return changeSetSet;
    }

    public static RepositoryChangeSet[] getChangeSetArraySince(BuildLife buildLife, BuildLife since) {
        List<RepositoryChangeSet> resultList = getChangeSetsSince(buildLife, since);

        RepositoryChangeSet[] result = new RepositoryChangeSet[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Removes duplicates through a set and then sorts by the natural ordering of
     * RepositoryChangeSet. Which build lives count as the range is decided by
     * BuildLifeLookup.getBuildLivesSince.
     */
    public static List<RepositoryChangeSet> getChangeSetsSince(BuildLife buildLife, BuildLife since) {
        List<RepositoryChangeSet> result = new ArrayList<RepositoryChangeSet>();

        BuildLife[] buildLifeArray = BuildLifeLookup.getBuildLivesSince(buildLife, since);
        final Set<RepositoryChangeSet> logSet = new HashSet<RepositoryChangeSet>();
        for (BuildLife element : buildLifeArray) {
            logSet.addAll(getChangeSets(element));
        }

        result.addAll(logSet);
        Collections.sort(result);

        return result;
    }

    public static ChangeSetBuildLifeView[] getChangeSetViewArrayWithDependencies(BuildLife buildLife,
                                                                                 BuildLife since) {
        // Each view lists the build lives in the range, dependencies included, that contain its
        // change set, and the views are sorted by change set.
        BuildLife[] blArray = BuildLifeLookup.getBuildLivesSinceWithDependencies(buildLife, since);
        ChangeSetBuildLifeView[] views = ChangeSetBuildLifeView.getViews(blArray);
        Arrays.sort(views);
        return views;
    }

    public static List<ChangeSetBuildLifeView> getChangeSetViewsWithDependencies(BuildLife buildLife, BuildLife since) {
        List<ChangeSetBuildLifeView> result =
            new ArrayList<ChangeSetBuildLifeView>(Arrays.asList(getChangeSetViewArrayWithDependencies(buildLife, since)));
        return result;
    }

    /**
     * Checks only this build life's own change sets, not those of its dependencies.
     */
    public static boolean hasChanges(BuildLife buildLife) {
        return buildLife.getChangeSetArray().length > 0;
    }

}
