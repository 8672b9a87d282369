package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeChangeSet;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnModule;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.svn.SvnSourceConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 *  A script helper that allows deployments to get repository changes from the Anthill SourceConfig
 *  that can be used to do things like provide lists to tools that incrementally upgrade.
 */
public class SvnRepoChangeHelper {

    /**
     * Gets a comma delimitted list of SVN repository paths, identifying the changed items associated with the current
     * BuildLife.
     * @return the comma separated String of SVN repo change paths.
     */
    public static String repositoryChangePaths() {
        // Requires a current build life, because the chain that follows dereferences it without a
        // check.
        return repositoryChangePaths(BuildLifeLookup.getCurrent());
    }

    /**
     * Gets a comma delimitted list of SVN repository paths, identifying the changed items associated with the given
     * BuildLife.
     * @param buildLife the BuildLife for which changes should be returned.
     * @return the comma separated String of SVN repo change paths.
     */
    public static String repositoryChangePaths(BuildLife buildLife) {
        return new SvnRepoChangeHelper().getRepositoryChangePaths(buildLife);
    }

    /**
     * Gets a comma delimitted list of related paths for the current BuildLife change set.
     * @return the comma separated String of SVN change paths.
     */
    public static String changePaths() {
        return changePaths(BuildLifeLookup.getCurrent());
    }

    /**
     * Gets a comma delimitted list of related paths for the given BuildLife change set.
     * @param buildLife the BuildLife for which changes should be returned.
     * @return the comma separated String of SVN change paths.
     */
    public static String changePaths(BuildLife buildLife) {
        return new SvnRepoChangeHelper().getChangePaths(buildLife);
    }

    /**
     * Computes a comma delimited list of SVN repository paths, identifying the changed items associated with the given
     * BuildLife.  No attempt is made to normalize the changes to any particular SVN directory; the paths are taken
     * verbatim from the SVN repository.
     * @param buildLife the BuildLife for which changes should be returned.
     * @return the comma separated String of SVN repo change paths.
     */
    public String getRepositoryChangePaths(BuildLife buildLife) {
        // Returns an empty string when the originating profile's SourceConfig is absent or is not
        // SVN. The originating workflow, its workflow and its build profile must all be non-null.
        String changePaths = "";

        WorkflowCase workflowCase = buildLife.getOriginatingWorkflow();
        Workflow originatingWorkflow = workflowCase.getWorkflow();
        BuildProfile buildProfile = originatingWorkflow.getBuildProfile();
        SourceConfig<?> sourceConfig = buildProfile.getSourceConfig();
        if (sourceConfig instanceof SvnSourceConfig) {
            // SourceConfig is not null and is an SVN SourceConfig, so calculate the change paths.
            Set<String> changePathSet = new HashSet<String>();
            collectBuildLifeChangePaths(buildLife, changePathSet);
            changePaths = toString(changePathSet);
        }

        return changePaths;
    }

    /**
     * Collects the change paths associated with the changes associated with the given BuildLife.
     * @param buildLife the BuildLife for which the repository change paths should be collected.
     * @param changePathSet the Collection of String repository change paths.
     */
    public void collectBuildLifeChangePaths(BuildLife buildLife, Collection<String> changePathSet) {
        // Adds into whatever collection the caller passes, so a List keeps duplicates.
        for (BuildLifeChangeSet changeSet : buildLife.getChangeSets()) {
            RepositoryChangeSet repoChangeSet = changeSet.getChangeSet();

            for (RepositoryChange change : repoChangeSet.getChanges()) {
                changePathSet.add(change.getChangePath());
            }
        }
    }

    /**
     * Computes a comma delimited list of SVN change paths, identifying the changed items associated with the given
     * BuildLife for the SVN trunk(s) associated with the current build profile.  This method searches through all the
     * SvnSourceConfig Modules for the Workflow originating the BuildLife.  The change paths are returned relative to
     * those Module locations.
     * @param buildLife the BuildLife for which normalized SVN change paths should be returned.
     * @return the comma separated String of normalized SVN change paths.
     */
    public String getChangePaths(BuildLife buildLife) {
        String changePaths = "";

        WorkflowCase workflowCase = buildLife.getOriginatingWorkflow();
        Workflow originatingWorkflow = workflowCase.getWorkflow();
        BuildProfile buildProfile = originatingWorkflow.getBuildProfile();
        SourceConfig<?> sourceConfig = buildProfile.getSourceConfig();
        if (sourceConfig instanceof SvnSourceConfig) {
            // SourceConfig is not null and is an SVN SourceConfig, so calculate the change paths.
            SvnSourceConfig svnSourceConfig = (SvnSourceConfig) sourceConfig;

            // Each prefix ends with a slash, so stripped paths have no leading slash. For module
            // /repo/trunk, the change path /repo/trunk/src/A.java becomes src/A.java.
            Set<String> svnPathPrefixes = new HashSet<String>();
            collectSvnPathPrefixes(svnSourceConfig, svnPathPrefixes);

            Set<String> repositoryChangePathSet = new HashSet<String>();
            collectBuildLifeChangePaths(buildLife, repositoryChangePathSet);

            Set<String> changePathSet = new HashSet<String>();
            collectChangePaths(repositoryChangePathSet, svnPathPrefixes, changePathSet);

            changePaths = toString(changePathSet);
        }

        return changePaths;
    }

    /**
     * Collects normalized change paths from a collection of SVN repository change paths.  The results are normalized to
     * the SVN paths that are given.  That is, all results are relative to one of the given paths.  Any change paths
     * that are not relative to a given path are omitted from the overall set of change paths.
     * @param repositoryChangePathSet the Collection of String repository paths to examine.
     * @param svnPathPrefixes the Collection of String SVN path prefixes.
     * @param changePaths the receiving Collection of String normalized change paths.
     */
    protected void collectChangePaths(Collection<String> repositoryChangePathSet,
                                      Collection<String> svnPathPrefixes,
                                      Collection<String> changePaths) {
        for (String changePath : repositoryChangePathSet) {
            for (String svnPathPrefix : svnPathPrefixes) {
                // The first matching prefix wins. Because the prefixes come from a HashSet, which
                // of two nested prefixes (/repo/ and /repo/trunk/) applies is not fixed. Paths
                // matching no prefix are dropped, including the module directory itself.
                if (changePath.startsWith(svnPathPrefix)) {
                    changePaths.add(changePath.substring(svnPathPrefix.length()));
                    break;
                }
            }
        }
    }

    /**
     * Collects the SVN repository path prefixes associated with a given SvnSourceConfig.  These will be the locations
     * the SVN repository where the file coordinates are based for the BuildProfile to which the SvnSourceConfig is
     * attached.
     * @param svnSourceConfig the SvnSourceConfig for which paths should be searched (MUST NOT be null).
     * @param svnPathPrefixes the receiving Collection of String repository path prefixes.
     */
    protected void collectSvnPathPrefixes(SvnSourceConfig svnSourceConfig, Collection<String> svnPathPrefixes) {
        for (SvnModule svnModule : svnSourceConfig.getModuleArray()) {
            String svnModuleUrl = svnModule.getUrl();
            // The trailing slash keeps /repo/trunk from matching /repo/trunk2/file.
            if (!svnModuleUrl.endsWith("/")) svnModuleUrl += "/";
            svnPathPrefixes.add(svnModuleUrl);
        }
    }

    /**
     * Converts a Collection of path String values into a comma separate String list.
     *
     * @param collection the Collection of String values.
     *
     * @return the comma separated String of path values.
     */
    protected String toString(Collection<String> collection) {
        // Nothing is escaped, so a comma inside a path cannot be told apart from a separator. An
        // empty collection gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String s : collection) {
            if (sb.length() > 0) sb.append(",");
            sb.append(s);
        }
        return sb.toString();
    }
}
