/*
 * Holds an activity flag, a priority and trigger code for one repository, and works out which
 * source configs a commit touches so that their build profiles can be started.
 * getSourceConfigPathMap first collects, for every source config on the repository whose project
 * and first profile's workflow are active, the paths and excluded paths that subclasses locate.
 * The changed directories or files of a commit are then matched against that map with
 * case-insensitive prefix rules, excluded paths are removed, and
 * getTriggerableProfilesForSourceConfigs turns the surviving configs into profiles. Repository and
 * trigger code are stored as handles and resolved lazily into transient caches.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.BuildProfileFactory;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.PropertyValueHolderHelper;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.SourceConfigFactory;
import com.torrotix.anthill3.domain.triggercode.TriggerCode;
import com.torrotix.anthill3.domain.triggercode.Triggerable;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.vcsdriver3.FileNameFilter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Subclasses bind R and SC to a concrete repository and its source config type, and must supply
 * the path lookups used while building the path map.
 */
public abstract class RepositoryTrigger<R extends Repository, SC extends SourceConfig<R>>
    extends AbstractPersistent implements Triggerable {
    
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(RepositoryTrigger.class.getName());
    
    /**
     * Persisted reference to the trigger code; the transient triggerCode field caches what it
     * resolves to.
     */
    protected Handle triggerCodeHandle;
    /**
     * Persisted reference to the repository; getName reads the repository name from it without
     * resolving it.
     */
    protected Handle repositoryHandle;
    
    protected boolean isActive = true;
    protected WorkflowPriorityEnum priority = WorkflowPriorityEnum.NORMAL;
    
    /**
     * Transient caches are not kept across serialization; the getters rebuild them from the
     * handles on first use.
     */
    private transient TriggerCode triggerCode;
    private transient R repository;

    public RepositoryTrigger() {
        // do nothing
    }
    
    protected RepositoryTrigger(boolean isNew) {
        super(isNew);
    }

    /**
     * A trigger fires only while active; priority plays no part in this check.
     */
    public boolean isTriggerable() {
        return isActive();
    }
    
    /**
     * Resolves the handle once and caches the result; returns null while no repository has been
     * set.
     */
    public R getRepository() {
        if (repository == null) {
            if (repositoryHandle != null) {
                repository = (R) repositoryHandle.dereference();
            }
        }
        
        return repository;
    }
    
    /**
     * Marks the trigger dirty only when the new repository's handle differs from the stored one,
     * so setting the same repository again does not cause a store.
     */
    public void setRepository(R repository) {
        if (repository == null) {
            throw new NullPointerException("Repository can not be null");
        }
        Handle repositoryHandle = Handle.valueOf(repository);
        if (!ObjectUtil.isEqual(this.repositoryHandle, repositoryHandle)) {
            setDirty();
            this.repository = repository;
            this.repositoryHandle = repositoryHandle;
        }
    }
    
    /**
     * Same change check as setRepository: dirty is set and both cache and handle replaced only
     * when the handle changes.
     */
    public void setTriggerCode(TriggerCode triggerCode) {
        if (triggerCode == null) {
            throw new NullPointerException("TriggerCode can not be null");
        }
        Handle triggerCodeHandle = Handle.valueOf(triggerCode);
        if (!ObjectUtil.isEqual(this.triggerCodeHandle, triggerCodeHandle)) {
            setDirty();
            this.triggerCode = triggerCode;
            this.triggerCodeHandle = triggerCodeHandle;
        }
    }
    
    /**
     * Replaces the handle without marking the trigger dirty, and clears the cache so the next
     * getTriggerCode resolves the new handle.
     */
    protected void setTriggerCode(Handle triggerCodeHandle) {
        triggerCode = null;
        this.triggerCodeHandle = triggerCodeHandle;
    }
    
    public TriggerCode getTriggerCode() {
        if (triggerCode == null) {
            if (triggerCodeHandle != null) {
                triggerCode = (TriggerCode) triggerCodeHandle.dereference();
            }
        }
        
        return triggerCode;
    }
    
    /**
     * Requires trigger code to be set; getTriggerCode returns null otherwise and this call would
     * fail.
     */
    public String getCode() {
        return getTriggerCode().getCode();
    }
    
    /**
     * The name is derived from the repository, so a supplied name is discarded.
     */
    public void setName(String name) {
        // we don't do anything here
    }

    /**
     * Falls back to "Repository Trigger" when there is no repository handle, no named handle, or
     * the name is null or empty.
     */
    public String getName() {
        String result = null;

        if (repositoryHandle != null) {
            NamedHandle namedHandle = repositoryHandle.getNamedHandle();

            if (namedHandle != null ) {
                if (namedHandle.getName() != null) {
                    result = namedHandle.getName();
                }
            }
        }

        if (result == null || 
                result.length() == 0) {
            result = "Repository Trigger";
        }

        return result;
    }
    
    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        if (this.isActive != isActive) {
            setDirty();
            this.isActive = isActive;
        }
    }
    
    public WorkflowPriorityEnum getPriority() {
        return priority;
    }
    
    public void setPriority(WorkflowPriorityEnum priority) {
        // Uses a null-tolerant comparison, so a null priority can be stored and compared.
        if (!ObjectUtils.equals(this.priority, priority)) {
            setDirty();
            this.priority = priority;
        }
    }
    
    /**
     * The trigger's own trigger code is deleted with it, after the superclass delete.
     */
    public void delete() {
        super.delete();
        if (getTriggerCode() != null) {
            getTriggerCode().delete();
        }
    }
    
    protected abstract Set<String> locatePathsForSourceConfig(SC config);

    protected abstract Set<String> locateExcludedPathsForSourceConfig(SC config);
    
    /**
     * Returns the SourceConfigs that match the 
     * files/directories that changed in the commit.
     * @param dirsChanged
     * @param pathMap
     * @return set of matching SourceConfigs.
     */
    public Set<SC> getMatchingSourceConfigArray(String dirsChanged[], SourceConfigPathMap pathMap) {
        // A set, so a source config reached through several changed dirs or paths is returned
        // once.
        Set<SC> result = new HashSet<SC>();
        
        // Match each changed dir against the knowns paths (mapped to SC's) and add SC if we have a match.
        for (String dirChanged : dirsChanged) {
            dirChanged.toLowerCase();
            for (String configPath : pathMap.getPaths()) {
                // Every config path is tested against each changed dir; a source config is kept
                // unless one of its own excluded paths also matches that dir.
                if (matchesPath(dirChanged, configPath)) {
                    for (SourceConfig sourceConfig : pathMap.getSourceConfigs(configPath)) {
                        if (!isExcluded(dirChanged, pathMap, sourceConfig)) {
                            result.add((SC)sourceConfig);
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    public Set<SC> getMatchingSourceConfigArrayForFileFilters(String filesChanged[], SourceConfigPathMap pathMap) {
        // Unlike the dir-based variant, exclusions here are applied by a FileNameFilter to the
        // file path relative to the matching config path.
        Set<SC> result = new HashSet<SC>();
        
        // Match each changed dir against the knowns paths (mapped to SC's) and add SC if we have a
        // match.
        for (String changedPath : filesChanged) {
            for (String configPath : pathMap.getPaths()) {
                if (matchesPath(changedPath, configPath)) {
                    // The matching config path prefix is removed, whatever its letter case. Each
                    // config path is compared against the full changed path. Example:
                    // "trunk/app/src/A.java" under "trunk/app" becomes "src/A.java" once the
                    // leading slash is stripped.
                    String fileChanged = changedPath.substring(configPath.length());
                    
                    // Strip out all starting forward and backslashes
                    while (fileChanged.startsWith("/") || fileChanged.startsWith("\\")) {
                        // Removes one leading separator per pass, so "//src/A.java" and
                        // "\\src/A.java" both become "src/A.java".
                        fileChanged = fileChanged.substring(1, fileChanged.length());
                    }
                    
                    for (SourceConfig sourceConfig : pathMap.getSourceConfigs(configPath)) {
                        FileNameFilter filter =
                            new FileNameFilter(pathMap.getExcludedPaths(sourceConfig));
                        if (filter.isIncluded(fileChanged)) {
                            result.add((SC)sourceConfig);
                        }
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Case-insensitive check whether the changed path lies under the given path.
     * @param dirChanged
     * @param path
     * @return true if the path matches
     */
    protected boolean matchesPath(String dirChanged, String path) {
        // Both strings are lower-cased, so "Trunk/App/X" matches a config path "trunk/app".
        boolean matches = false;
        String dirChangedCompare = dirChanged.toLowerCase();
        String configPathCompare = path.toLowerCase();
        
        log.debug("Comparing Changed Path '" + dirChangedCompare + 
                "' to Server Path '" + configPathCompare + "'");
        
        // An empty config path matches every changed path.
        if (configPathCompare.equals("")) {
            matches = true;
        }
        else if (configPathCompare.endsWith("/") || configPathCompare.endsWith("\\")){
            // A config path that already ends in a separator is a plain prefix test: "trunk/"
            // matches "trunk/app".
            matches = dirChangedCompare.startsWith(configPathCompare);
        } else {
            // Without a trailing separator the match must end at a path boundary: "trunk/app"
            // matches "trunk/app", "trunk/app/x" and "trunk/app\\x", but not "trunk/apple".
            String configPathCompareForwardSlash = configPathCompare + "/";
            String configPathCompareBackSlash = configPathCompare + "\\";
            matches = dirChangedCompare.startsWith(configPathCompareForwardSlash) ||
                    dirChangedCompare.startsWith(configPathCompareBackSlash) ||
                    dirChangedCompare.equals(configPathCompare);
        }
        
        return matches;
    }

    /**
     * @param dirChanged
     * @param pathMap
     * @param sourceConfig
     * @return true if the changed path matches one of the source config's excluded paths
     */
    protected boolean isExcluded(String dirChanged, SourceConfigPathMap pathMap,
            SourceConfig sourceConfig) {
        // Returns true on the first excluded path that matches; with no excluded paths for the
        // config the result is false.
        boolean excluded = false;
        
        for (Iterator it = pathMap.getExcludedPaths(sourceConfig).iterator(); it.hasNext();) {
            String excludedPath = (String) it.next();
            excluded = matchesPath(dirChanged, excludedPath);
            if (excluded) {
                break;
            }
        }
        
        return excluded;
    }
    
    /**
     * @param sourceConfigs
     * @return the profiles of the given source configs whose project and workflow are active
     * @throws PersistenceException 
     */
    public BuildProfile[] getTriggerableProfilesForSourceConfigs(Set<SC> sourceConfigs) throws PersistenceException{
        // A set removes profiles reached through more than one source config; the returned array
        // has no defined order.
        Set<BuildProfile> profileSet = new HashSet<BuildProfile>();
        
        for (SC sourceConfig : sourceConfigs) {
            BuildProfile[] profiles = BuildProfileFactory.getInstance().restoreAllForSourceConfig(sourceConfig);
            for (BuildProfile profile : profiles) {
                Project project = profile.getProject();
                Workflow workflow = profile.getWorkflow();
                
                // A profile is skipped when its project or workflow is missing or inactive.
                if (project != null && 
                        project.isActive() && 
                        workflow != null && 
                        workflow.isActive()) {
                    profileSet.add(profile);
                }
            }
        }
        
        return profileSet.toArray(new BuildProfile[profileSet.size()]);
    }
    
    /**
     * Maps the paths for all triggerable source configs of the given repository.
     * 
     * @param repo
     * @param props
     * @return SourceConfigPathMap where we map paths to the list of SourceConfigs 
     * that use the path.
     * @throws PersistenceException
     */
    public SourceConfigPathMap getSourceConfigPathMap(R repo, Properties props) 
            throws PersistenceException {
        PropertyValueHolderHelper propHolderHelper = new PropertyValueHolderHelper();
        SourceConfigPathMap map = new SourceConfigPathMap();
        
        // Restores every source config of the repository; configs that opt out of repository
        // triggers are skipped.
        SC[] configs = (SC[])SourceConfigFactory.getInstance().restoreAllForRepo(repo);
        for (SC sourceConfig : configs) {
            if (!sourceConfig.isIgnoringRepositoryTrigger()) {
                Project project = sourceConfig.getProject();
                
                if (project.isActive()) {
                    BuildProfile[] profiles =
                        BuildProfileFactory.getInstance().restoreAllForSourceConfig(sourceConfig);
                    // A config with no build profile can never start a build, so its paths are
                    // left out of the map.
                    if (profiles == null || profiles.length == 0) {
                        continue;
                    }
                    
                    // Only the first profile's workflow is checked and used for the lookup
                    // context.
                    Workflow workflow = profiles[0].getWorkflow();
                    if (!workflow.isActive()) {
                        continue;
                    }
                    
                    // The current context is saved so it can be restored after the subclass
                    // lookups, which run with the config's project and workflow bound along with
                    // the given properties.
                    LookupContext existingContext = LookupContext.getCurrent();
                    LookupContext context = new LookupContext(project, workflow);
                    propHolderHelper.addAll(context, props, false);
                    LookupContext.bind(context);
                    try {
                        Set<String> pathsForSourceConfig = locatePathsForSourceConfig(sourceConfig);
                        for (String path : pathsForSourceConfig) {
                            map.addPath(path, sourceConfig);
                        }
                        
                        Set<String> excludedPathsForSourceConfig =
                            locateExcludedPathsForSourceConfig(sourceConfig);
                        for (String excludedPath : excludedPathsForSourceConfig) {
                            map.addExcludedPath(excludedPath, sourceConfig);
                        }                        
                    }
                    finally {
                        // Unbinding in finally keeps the thread's context correct even when a path
                        // lookup throws; the earlier context is then rebound if there was one.
                        LookupContext.unbind();
                        
                        if (existingContext != null) {
                            LookupContext.bind(existingContext);
                        }
                    }
                }
            }
        }
        
        return map;
    }
}
