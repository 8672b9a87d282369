package com.torrotix.codestation2.common;

import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * One dependency build life of a project, with the directories each of its artifact sets is
 * delivered to. It also records how the life was reached (depth, transitive parent) and which
 * other lives of the same project it overrode when conflicts were resolved.
 */
public class DependencyConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private CodestationCompatableBuildLife buildLife;
    private Long lifeId;
    private Long profileId;
    private Long codestationProjectId;
    private String projectName;
    private long creationTime;
    private int depth;
    private boolean shouldResolve = true;
    private boolean transitive = false;
    private Long transitiveParentId;

    /** artifact set name to its delivery entry, in the order the sets were added */
    private final Map<String, DependencyMapEntry> entries = new LinkedHashMap<String, DependencyMapEntry>();

    /** names of the artifact sets that are delivered transitively */
    private final Set<String> transitiveSetNames = new LinkedHashSet<String>();

    /** ids of the build lives this one replaced while resolving conflicts */
    private final Set<Long> conflictOverrodeIds = new LinkedHashSet<Long>();

    public DependencyConfig() {
    }

    public void setBuildLife(CodestationCompatableBuildLife buildLife) {
        this.buildLife = buildLife;
    }

    public CodestationCompatableBuildLife getBuildLife() {
        return buildLife;
    }

    public void setLifeId(Long lifeId) {
        this.lifeId = lifeId;
    }

    public Long getLifeId() {
        return lifeId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public Long getProfileId() {
        return profileId;
    }

    /**
     * Set only for lives of codestation projects; null for AnthillPro build lives.
     */
    public void setCodestationProjectId(Long codestationProjectId) {
        this.codestationProjectId = codestationProjectId;
    }

    public Long getCodestationProjectId() {
        return codestationProjectId;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * @param creationTime start time of the build life in milliseconds
     */
    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * @param depth 1 for a direct dependency, higher for lives reached through other lives
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public void setShouldResolve(boolean shouldResolve) {
        this.shouldResolve = shouldResolve;
    }

    public boolean isShouldResolve() {
        return shouldResolve;
    }

    public void setTransitive(boolean transitive) {
        this.transitive = transitive;
    }

    public void setTransitiveParentId(Long transitiveParentId) {
        this.transitiveParentId = transitiveParentId;
    }

    //----------------------------------------------------------------------------------------------
    // artifact sets
    //----------------------------------------------------------------------------------------------

    public void addEntry(DependencyMapEntry entry) {
        entries.put(entry.getArtifactSetName(), entry);
    }

    public DependencyMapEntry getEntryForArtifactSet(String setName) {
        return entries.get(setName);
    }

    public Collection<DependencyMapEntry> getEntries() {
        return Collections.unmodifiableCollection(entries.values());
    }

    private DependencyMapEntry getOrCreateEntry(String setName) {
        DependencyMapEntry entry = entries.get(setName);
        if (entry == null) {
            entry = new DependencyMapEntry(setName);
            entries.put(setName, entry);
        }
        return entry;
    }

    /**
     * Adds delivery directories for the named set; a directory already present is not repeated.
     */
    public void addArtifactSetDirs(String setName, String[] dirs) {
        DependencyMapEntry entry = getOrCreateEntry(setName);
        if (dirs != null) {
            for (String dir : dirs) {
                entry.addDir(dir);
            }
        }
    }

    public void setLastModifiedForArtifactSet(String setName, Long lastModified) {
        getOrCreateEntry(setName).setLastModified(lastModified);
    }

    public String[] getArtifactSetNames() {
        return entries.keySet().toArray(new String[entries.size()]);
    }

    /**
     * @return the delivery directories of the set, empty when the set is not configured
     */
    public String[] getDirsForArtifactSet(String setName) {
        DependencyMapEntry entry = entries.get(setName);
        return entry == null ? new String[0] : entry.getDirs();
    }

    /**
     * @return true when at least one artifact set has a delivery directory
     */
    public boolean hasDirsConfigured() {
        for (DependencyMapEntry entry : entries.values()) {
            if (entry.getDirs().length > 0) {
                return true;
            }
        }
        return false;
    }

    public void setArtifactSetTransitive(String setName, boolean transitive) {
        if (transitive) {
            transitiveSetNames.add(setName);
        }
        else {
            transitiveSetNames.remove(setName);
        }
    }

    public boolean isArtifactSetTransitive(String setName) {
        return transitiveSetNames.contains(setName);
    }

    //----------------------------------------------------------------------------------------------
    // conflicts
    //----------------------------------------------------------------------------------------------

    public void addConflictOverrodeId(Long lifeId) {
        conflictOverrodeIds.add(lifeId);
    }

    public Long[] getConflictOverrodeIds() {
        return conflictOverrodeIds.toArray(new Long[conflictOverrodeIds.size()]);
    }

    public boolean hasConflictOverrode() {
        return !conflictOverrodeIds.isEmpty();
    }

    /**
     * @return the overridden life ids separated by ", ", for example "105, 107"
     */
    public String getConflictOverrodeIdsString() {
        return StringUtils.join(conflictOverrodeIds, ", ");
    }

    @Override
    public String toString() {
        return "DependencyConfig[project=" + projectName + ", life=" + lifeId + ", depth=" + depth
                + ", resolve=" + shouldResolve + ", transitive=" + transitive
                + ", sets=" + entries.values() + "]";
    }

    //----------------------------------------------------------------------------------------------
    // entry
    //----------------------------------------------------------------------------------------------

    /**
     * The delivery of one artifact set of the dependency: its target directories and the include
     * and exclude patterns that select which of its files are delivered.
     */
    public static class DependencyMapEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String artifactSetName;
        private CodestationCompatableArtifactSet artifactSet;
        private Long lastModified;
        private final List<String> dirs = new ArrayList<String>();
        private final List<String> includes = new ArrayList<String>();
        private final List<String> excludes = new ArrayList<String>();

        public DependencyMapEntry(CodestationCompatableArtifactSet artifactSet) {
            this(artifactSet.getName());
            this.artifactSet = artifactSet;
        }

        private DependencyMapEntry(String artifactSetName) {
            this.artifactSetName = artifactSetName;
        }

        public String getArtifactSetName() {
            return artifactSetName;
        }

        /**
         * @return the artifact set, or null when the entry was made from the set name alone
         */
        public CodestationCompatableArtifactSet getArtifactSet() {
            return artifactSet;
        }

        public void setLastModified(Long lastModified) {
            this.lastModified = lastModified;
        }

        public void addDir(String dir) {
            if (dir != null && !dirs.contains(dir)) {
                dirs.add(dir);
            }
        }

        public String[] getDirs() {
            return dirs.toArray(new String[dirs.size()]);
        }

        public void addInclude(String include) {
            includes.add(include);
        }

        public String[] getIncludes() {
            return includes.toArray(new String[includes.size()]);
        }

        public void addExclude(String exclude) {
            excludes.add(exclude);
        }

        public String[] getExcludes() {
            return excludes.toArray(new String[excludes.size()]);
        }

        @Override
        public String toString() {
            return artifactSetName + "->" + dirs;
        }
    }
}
