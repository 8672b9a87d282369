/*
 * BuildProfile is a persistent build configuration that binds one project and one workflow to a
 * source config, stamp generators keyed by stamp style, dependencies on other projects and
 * artifact delivery configs. Project, source config and workflow are held as persisted handles
 * plus transient object caches that each getter fills on first use and postStore clears. Stamp
 * generators and dependencies are loaded lazily from their factories and kept in memory until
 * store writes any new ones after the profile itself. delete refuses while active build lives,
 * dependent projects or unfinished requests exist, then deletes the owned objects before the
 * profile, and postDelete broadcasts a distributed event carrying the profile id.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestFactory;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectComponent;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.LazyPersistentArrayList;
import com.torrotix.persistence.collections.LazyPersistentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * A build profile of a project, tying together its source config, workflow,
 * stamp generators, dependencies and artifact configs.
 */
public class BuildProfile
    extends AbstractPersistent
    implements LifecycleStoreRestore, LifecycleDelete, ProjectComponent, Comparable<BuildProfile> {

    /**
     * Used to log a restored null dependency, trace the start and end of duplicate, and report a
     * failed delete event.
     */
    private static final Logger log = Logger.getLogger(BuildProfile.class);
    private static final long serialVersionUID = 4272406632845321197L;
    
    
    /**
     * Sent as the distributedEventType value of the JSON event built in postDelete.
     */
    public static final String DISTRIBUTED_EVENT_TYPE_DELETED = "DependenciesDeleted";

    /**
     * This enum defines the strategies to use when conflicting values are encountered
     * in the dependencies that apply to this build profile.
     */
    public static class ConflictStratEnum
        extends org.apache.commons.lang.enums.Enum {

        private static final long serialVersionUID = 7463727317646574085L;

        /**
         * FAIL is the default strategy a new profile starts with.
         */
        public static final ConflictStratEnum FAIL = new ConflictStratEnum("Fail");
        public static final ConflictStratEnum FAVOR_NEW = new ConflictStratEnum("Favor New");
        public static final ConflictStratEnum FAVOR_OLD = new ConflictStratEnum("Favor Old");

        /**
         * Looks up a constant by its display name, so "Favor New" gives FAVOR_NEW; the
         * commons-lang lookup returns null for a name that matches no constant.
         */
        public static ConflictStratEnum getEnum(String name) {
            return (ConflictStratEnum) getEnum(ConflictStratEnum.class, name);
        }

        /**
         * Builds a new array on each call, always in the order FAIL, FAVOR_NEW, FAVOR_OLD.
         */
        public static ConflictStratEnum[] getEnumTypes() {
            return new ConflictStratEnum[] {
                    FAIL,
                    FAVOR_NEW,
                    FAVOR_OLD};
        }

        /**
         * Private, so the three constants above are the only instances.
         */
        private ConflictStratEnum(String name) {
            super(name);
        }
    }
    
    protected String name = null;
    protected String description = null;
    
    /**
     * Transient cache of the object behind projectHandle; it is not serialized and is rebuilt from
     * the handle by getProject.
     */
    private transient Project project = null;
    protected NamedHandle projectHandle = null;
    
    private transient SourceConfig sourceConfig = null;
    protected Handle sourceConfigHandle = null;
    
    private transient Workflow workflow = null;
    protected NamedHandle workflowHandle = null;
    
    /**
     * Stays null until getStyleHandleToStampTokenMap first fills it, either with an empty map or
     * with the generators restored for this profile.
     */
    protected Map<Handle, NewStampGenerator> styleHandle2stampToken;

    /**
     * Null means not yet loaded; initDependencyCache replaces it with the restored list on first
     * use.
     */
    protected List<Dependency> dependencyList = null;
    protected ConflictStratEnum conflictStrategy = ConflictStratEnum.FAIL;
    
    protected boolean triggerOnlyDependencies = false;
    
    /**
     * Unlike the dependency list, this collection exists from construction, so the artifact
     * methods never see null here.
     */
    protected LazyPersistentList<ArtifactDeliverPatterns> artifactDeliverList
        = new LazyPersistentArrayList<ArtifactDeliverPatterns>();

    /**
     * Constructor that takes params.
     */
    public BuildProfile(Project project, String name) {
        // Source config is still unset at this point, so setProject only records the project and
        // its handle.
        super();
        
        setProject(project);
        setName(name);
    }
    
    /**
     * Constructor for Persistent.
     * @param isNew
     */
    protected BuildProfile(boolean isNew) {
        // The isNew flag goes straight to AbstractPersistent; no fields are set, leaving the
        // handles null until restored or assigned.
        super(isNew);
    }
    
    /**
     * Set the name of the BuildProfile
     * @param name
     */
    public void setName(String name) {
        // Marks the object dirty only when the value really changes, so setting the same name
        // again leaves the profile clean.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }
    
    /**
     * Get the name of the BuildProfile.
     * 
     * @return Name of BuildProfile
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Both the project and workflow handles must be non-null or this throws a
     * NullPointerException; compareTo depends on it as well.
     */
    public String getProjectAndWorkflowName() {
        return projectHandle.getName() + " - " + workflowHandle.getName();
    }
    
    /**
     * Set the description of the BuildProfile.
     * @param description
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }
    
    /**
     * Get the description of the BuildProfile.
     * @return Description of the BuildProfile.
     */
    public String getDescription() {
        return description;
    }   

    /**
     * Set the Project of the BuildProfile
     * @param project Project associated with this BuildProfile
     */
    public void setProject(Project project) {
        // A change is detected by comparing handles, not project objects.
        NamedHandle projectHandle = Handle.namedValueOf(project);
        
        if (!ObjectUtil.isEqual(this.projectHandle, projectHandle)) {
            setDirty();
            
            this.project = project;
            this.projectHandle = projectHandle;
            
            // Pushes the new project down to an existing source config, loading it from its handle
            // first if needed.
            SourceConfig sc = getSourceConfig();
            if (sc != null) {
                sc.setProject(project);
            }
        }
    }
    
    /**
     * Get the Project of the BuildProfile
     * @return Project of the BuildProfile
     */
    public Project getProject() {
        // Dereferences the handle only once; the result is cached until postStore clears it.
        if (project == null && projectHandle != null) {
            this.project = (Project) projectHandle.dereference();
        }
        
        return this.project;
    }
    
    /**
     * Get the Project's Handle of the BuildProfile.
     * @return Handle to the Project of this BuildProfile
     */
    public NamedHandle getProjectNamedHandle() {
        return projectHandle;
    }
    
    /**
     * Set the SourceConfig of the BuildProfile
     * @param sourceConfig SourceConfig associated with this BuildProfile.
     */
    public void setSourceConfig(SourceConfig sourceConfig) {
        // Changes are again detected by handle comparison, and both the cached object and its
        // handle are replaced together.
        Handle sourceConfigHandle = Handle.valueOf(sourceConfig);
        
        if (!ObjectUtil.isEqual(this.sourceConfigHandle, sourceConfigHandle)) {
            setDirty();
            
            this.sourceConfig = sourceConfig;
            this.sourceConfigHandle = sourceConfigHandle;
        }
    }
    
    /**
     * Get the SourceConfig of the BuildProfile
     * @return SourceConfig of this BuildProfile.
     */
    public SourceConfig getSourceConfig() {
        if (sourceConfig == null && sourceConfigHandle != null) {
            this.sourceConfig = (SourceConfig) sourceConfigHandle.dereference();
        }
        
        return this.sourceConfig;
    }
    
    /**
     * Get the SourceConfig Handle for this BuildProfile
     * @return Handle to the SourceConfig associated with this BuildProfile.
     */
    public Handle getSourceConfigHandle() {
        return sourceConfigHandle;
    }
    
    /**
     * Associate a StampToken for a StampStyle.
     * @param style StampStyle to associate with
     * @param token StampToken to use for the Style
     */
    public void setStampGeneratorForStampStyle(StampStyle style, NewStampGenerator token) {
        // Wraps the style in a fresh Handle, so finding the entry again relies on Handle equality
        // across different Handle instances.
        setStampGeneratorForStampStyle(new Handle(style), token);
    }
    
    /**
     * Associate a StampToken for a StampStyle; a null token removes the association.
     * @param styleHandle StampStyle Handle to associate with
     * @param token StampToken to use for the Style
     */
    public void setStampGeneratorForStampStyle(Handle styleHandle, NewStampGenerator token) {
        // Marks dirty on every call, even when a null token removes a style that had no entry.
        setDirty();
        if (token != null) {
            getStyleHandleToStampTokenMap().put(styleHandle, token);
            // Gives the generator this profile as its owner, so each generator stored in the map
            // points back here.
            token.setOwner(this);
        }
        else {
            getStyleHandleToStampTokenMap().remove(styleHandle);
        }
    }
    
    /**
     * Get the Strategy used for a StampStyle
     * @param style which strategy to fetch
     */
    public NewStampGenerator getGeneratorForStyle(StampStyle style) {
        return getGeneratorForStyle(new Handle(style));
    }
    
    /**
     * Get the Strategy used for a StampStyle
     * @param style Handle to which strategy to fetch
     */
    public NewStampGenerator getGeneratorForStyle(Handle style) {
        // Returns null when the style has no generator, for example after it was cleared with a
        // null token.
        return getStyleHandleToStampTokenMap().get(style);
    }
    
    /**
     * Replaces the style-to-generator map with a new map holding the
     * current entries.
     */
    protected void remapStampStyleToStampStrategyMap(){
        // Under the same lock as the lazy loader, swaps in a plain HashMap copy holding the same
        // entries, so later puts and removes act on this copy and not on the map instance held
        // before.
        synchronized (this) {
            Map<Handle, NewStampGenerator> oldMap = getStyleHandleToStampTokenMap();
            
            Map<Handle, NewStampGenerator> newMap = new HashMap<Handle, NewStampGenerator>(oldMap);
            styleHandle2stampToken = newMap;
        }        
    }
    
    /**
     * Get the array of StampStyle Handles.
     * @return StampStyle Handle array.
     */
    public Handle[] getStyleHandleArray() {
        // The order of handles follows HashMap key order, which is unspecified, so callers should
        // not rely on it.
        Handle[] result = new Handle[getStyleHandleToStampTokenMap().size()];
        getStyleHandleToStampTokenMap().keySet().toArray(result);
        return result;
    }

    /**
     * Set the Workflow associated with this BuildProfile.
     * @param workflow
     */
    public void setWorkflow(Workflow workflow) {
        // The workflow must be non-null whenever its handle differs from the current one, because
        // setBuildProfile is then called on it.
        NamedHandle workflowHandle = Handle.namedValueOf(workflow);
        
        if (!ObjectUtil.isEqual(this.workflowHandle, workflowHandle)) {
            setDirty();
            
            this.workflow = workflow;
            this.workflowHandle = workflowHandle;
            
            // Keeps the two-way link: the workflow is told which profile it now belongs to.
            workflow.setBuildProfile(this);
            
            // Adopts the workflow's project when it has one, which in turn passes that project on
            // to the source config through setProject.
            if (workflow.getProject() != null) {
                this.setProject(workflow.getProject());
            }
        }
    }
    
    public Workflow getWorkflow() {
        if (workflow == null && workflowHandle != null) {
            this.workflow = (Workflow) workflowHandle.dereference();
        }
        
        return workflow;
    }
    
    public NamedHandle getWorkflowNamedHandle() {
        return workflowHandle;
    }

    /**
     * Loads the dependencies only once; null entries from the factory are logged and skipped, and
     * a checked PersistenceException is rethrown unchecked.
     */
    private void initDependencyCache() {
        if (dependencyList == null) {
            DependencyFactory factory = DependencyFactory.getInstance();
            
            try {
                Dependency[] array = factory.restoreAllForProfile(this);
                
                dependencyList = new ArrayList<Dependency>();
                for (Dependency element : array) {
                    if (element != null) {
                        dependencyList.add(element);
                    }
                    else {
                        log.error("It appears we restored a null dependency!");
                    }
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**
     * Adds a Dependency to the BuildProfile.
     * 
     * @param dependency - Dependency to add to the BuildProfile
     */
    public void addDependency(Dependency dependency) {
        initDependencyCache();
        
        // Duplicates by equals are ignored; the new dependency is only kept in memory until store
        // writes it.
        if (!dependencyList.contains(dependency)) {
            dependencyList.add(dependency);
        }
    }

    /**
     * Deletes a Dependency from the BuildProfile
     * 
     * @param id - id of the Dependency
     */
    public void removeDependency(Long id) {
        initDependencyCache();
        
        // For an unknown id getDependency returns null, and remove(null) finds nothing because
        // nulls were never added, so the call does nothing.
        dependencyList.remove(getDependency(id));
    }

    /**
     * Removes the dependency from the BuildProfile
     * 
     * @param dependency - Dependency to be removed
     */
    public void removeDependency(Dependency dependency) {
        initDependencyCache();
        
        // Only takes the dependency out of the in-memory list; the persisted dependency itself is
        // not deleted here.
        dependencyList.remove(dependency);
    }

    /**
     * Get specific Dependency based on its id.
     * @param dependencyId
     * @return A Dependency 
     */
    public Dependency getDependency(Long dependencyId) {
        initDependencyCache();
        
        Dependency result = null;
        
        for (int i = 0; i < dependencyList.size(); i++) {
            Dependency dependency = dependencyList.get(i);

            // Linear search; dependencies that have no id yet, such as ones added but not stored,
            // never match, and the first match wins.
            if (dependency.getId() != null && dependency.getId().equals(dependencyId)) {
                result = dependency;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Get the Dependency based on a Codestation Project
     * @param project
     * @return A Dependency which depends on this Project
     */
    public Dependency getDependencyOn(CodestationCompatableProject project) {
        initDependencyCache();

        Dependency result = null;
        
        for (int i = 0; i < dependencyList.size(); i++) {
            Dependency dependency = dependencyList.get(i);

            // Every dependency must have a non-null target, since equals is called on it; the
            // first dependency whose target equals the given project is returned.
            if (dependency.getDependency().equals(project)) {
                result = dependency;
                break;
            }
        }
        
        return result;
    }

    /**
     * Get the array of Dependencies for this BuildProfile.
     * @return Array of Dependencies
     */
    public Dependency[] getDependencyArray() {
        initDependencyCache();
        
        // Returns a copy, so changing the array does not change the profile's list.
        Dependency[] result = new Dependency[dependencyList.size()];
        
        dependencyList.toArray(result);
        return result;
    }
    
    /**
     * Keeps only dependencies whose target is an AnthillProject, in list order.
     */
    public Dependency[] getAnthillDependencyArray() {
        initDependencyCache();
        
        List<Dependency> anthillDepList = new ArrayList<Dependency>();
        for (Dependency dependency : getDependencyArray()) {
            if (dependency.getDependency() instanceof AnthillProject) {
                anthillDepList.add(dependency);
            }
        }
        
        Dependency[] result = new Dependency[anthillDepList.size()];
        anthillDepList.toArray(result);
        return result;
    }
    
    /**
     * Same filter as above but for CodestationProject targets; the local list name is reused from
     * the Anthill variant.
     */
    public Dependency[] getCodestationDependencyArray() {
        initDependencyCache();
        
        List<Dependency> anthillDepList = new ArrayList<Dependency>();
        for (Dependency dependency : getDependencyArray()) {
            if (dependency.getDependency() instanceof CodestationProject) {
                anthillDepList.add(dependency);
            }
        }
        
        Dependency[] result = new Dependency[anthillDepList.size()];
        anthillDepList.toArray(result);
        return result;
    }

    /**
     * The Dependencies may have conflicts in their versions of the same components.
     * 
     * This determines which strategy to use.
     * @return the Dependency Conflict Resolution Strategy
     */
    public ConflictStratEnum getDependencyConflictStrategy() {
        return conflictStrategy;
    }
    
    /**
     * @param conflictResolve Set the Dependency Conflict Resolution Strategy.
     */
    public void setDependencyConflictStrategy(ConflictStratEnum conflictResolve) {
        // Null is rejected; a different strategy marks the profile dirty, and the same one changes
        // nothing.
        if (conflictResolve == null) {
            throw new NullPointerException("A Conflict Resolve Strategy must be specified.");
        }
        
        if (!conflictResolve.equals(conflictStrategy)) {
            setDirty();
            this.conflictStrategy = conflictResolve;
        }
    }
    
    /**
     * Add an ArtifactConfig to this build profile.
     * @param artifactConfig
     */
    public void addArtifactConfig(ArtifactDeliverPatterns artifactConfig) {
        // The config must already name this profile as its owner; one built for another profile is
        // refused before it is added.
        if (!this.equals(artifactConfig.getBuildProfile())) {
            throw new IllegalArgumentException("Artifact config belongs to another profile.");
        }
        
        if (!artifactDeliverList.contains(artifactConfig)) {
            artifactDeliverList.add(artifactConfig);
            
            // Only a config not yet persisted marks the profile dirty, since store writes only new
            // configs.
            if (artifactConfig.isNew()) {
                setDirty();
            }
        }
    }
    
    /**
     * Remove an ArtifactConfig from this BuildProfile.
     * @param artifactConfig
     */
    public void removeArtifactConfig(ArtifactDeliverPatterns artifactConfig) {
        // Unlike removeDependency, this deletes the config at once as well as dropping it from the
        // list.
        artifactDeliverList.remove(artifactConfig);
        artifactConfig.delete();
    }
    
    /**
     * Returns all the ArtifactConfigs for this BuildProfile.
     */
    public ArtifactDeliverPatterns[] getArtifactConfigArray() {
        // Returns a snapshot array sized to the current list.
        return artifactDeliverList.toArray(new ArtifactDeliverPatterns[artifactDeliverList.size()]);
    }

    @Override
    public String toString() {
        // Shows only id, version, name and description, one per line, and none of the related
        // objects.
        StringBuilder s = new StringBuilder();
        
        s.append("BuildProfile {");
        s.append("\n  id: ").append(getId());
        s.append("\n  version: ").append(String.valueOf(getVer()));
        s.append("\n  name: ").append(name);
        s.append("\n  description: ").append(description);
        s.append("\n}");
        
        return s.toString();
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleDelete#delete()
     */
    @Override
    public void delete()
        throws UnableToDeleteException {

        try {
            // check for active buildlives
            BuildLife[] buildLifeArray = BuildLifeFactory.getInstance().restoreAllForProfile(this);
            ArrayList<BuildLife> activeBuildLifes = new ArrayList<BuildLife>();
            // Collects at most ten active build lives that are not preflight runs; that cap also
            // limits how many ids end up in the error message.
            for (int i = 0; i < buildLifeArray.length && activeBuildLifes.size() < 10; i++) {
                if (buildLifeArray[i].isActive() && !buildLifeArray[i].isPreflight()) {
                    activeBuildLifes.add(buildLifeArray[i]);
                }
            }
    
            if (activeBuildLifes.size() > 0) {
                StringBuilder message = new StringBuilder("Unable to delete '");
                message.append(getName()).append("' because it has one or more active build lives - [");
                Iterator<BuildLife> itr = activeBuildLifes.iterator();
                while (itr.hasNext()) {
                    BuildLife life = itr.next();
                    message.append(String.valueOf(life.getId()));
                    // Once the cap is reached every id gets a trailing comma, so twelve active
                    // lives show as the first ten ids followed by ", ..." while three show as "[5,
                    // 7, 9]".
                    if (activeBuildLifes.size() >= 10 || itr.hasNext()) {
                        message.append(", ");
                    }
                }
                if (activeBuildLifes.size() >= 10) {
                    message.append("...");
                }
                message.append("]");
                throw new UnableToDeleteException(message.toString());
            }
            
                
            // check to see that it isn't a dependency of some other projects
            String[] dependents = DependencyFactory.getInstance().getDependentNamesForProfile(this);
            // Any dependent project blocks the delete, and their names are joined with ", " in the
            // message.
            if (dependents.length > 0) {
                StringBuilder message = new StringBuilder();
                for (int i = 0; i < dependents.length; i++) {
                    if (i > 0) {
                        message.append(", ");
                    }
                    message.append(dependents[i]);
                }

                throw new UnableToDeleteException("Unable to delete "
                        + this.getName() 
                        + " because it is configured as a dependency of project(s) - "
                        + message.toString());
            }
            
            // check for outstanding requests
            BuildRequest[] requests 
                    = BuildRequestFactory.getInstance()
                            .restoreBuildLifeRequestsForBuildProfile(this);
            
            if (requests.length > 0) {
                StringBuilder message = new StringBuilder();
                
                for (BuildRequest request : requests) {
                    // A request with no status counts as outstanding, and only such requests go
                    // into the message.
                    if (request.getStatus() == null || !request.getStatus().isComplete()) {
                        // Stops listing ids once the text passes 75 characters and marks the cut
                        // with "...".
                        if (message.length() > 75) {
                            message.append("...");
                            break;
                        }
                        else {
                            if (message.length() > 0) {
                                message.append(", ");
                            }
        
                            message.append(request.getId());
                        }
                    }
                }
                
                // If every request is complete the message stays empty and deletion goes ahead;
                // those completed requests are deleted further down.
                if (message.length() > 0) {
                    throw new UnableToDeleteException("Unable to delete "
                            + this.getName() 
                            + " because it has outstanding Requests (these must be either allowed to complete or aborted)"
                            + " - "
                            + message.toString());
                }
            }

            // delete the source config
            if (getSourceConfig() != null) {
                // Owned objects are removed in a fixed order: source config, all build lives for
                // the profile, dependencies, requests, job traces, then the profile itself.
                getSourceConfig().delete();
            }

            // By this point no active non-preflight build life remains, since any such life made
            // the first check throw; inactive and preflight lives are deleted here.
            for (BuildLife element : buildLifeArray) {
                element.delete();
            }
            
            Dependency[] dependencies = getDependencyArray();
            for (Dependency dependency : dependencies) {
                dependency.delete();
            }
            
            // A PersistenceException from deleting requests or restoring job traces is rethrown
            // here as PersistenceRuntimeException rather than as UnableToDeleteException.
            try {
                for (BuildRequest request : requests) {
                    request.delete();
                }
                VanillaJobTrace[] miscJobs 
                        = VanillaJobTraceFactory.getInstance().restoreAllForProfile(this);
                for (VanillaJobTrace miscJob : miscJobs) {
                    miscJob.delete();
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            
            super.delete();
        }
        catch (PersistenceException e) {
            // Checked persistence failures from the factory lookups above surface as
            // UnableToDeleteException, keeping the original message and cause.
            throw new UnableToDeleteException(e.getMessage(), e);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getMaterializedReferenceArray()
     */
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        // Adds only references already loaded into the transient caches; handles not yet
        // dereferenced add nothing, while the artifact config list is passed as a whole.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(project);
        helper.addIfNotNull(sourceConfig);
        helper.addIfNotNull(workflow);
        helper.addIfNotNull(artifactDeliverList);
        
        return helper.getArray();
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#preStore()
     */
    public void preStore() {
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postStore()
     */
    public void postStore() {
        // Dropping the caches makes the next getProject, getSourceConfig or getWorkflow
        // dereference its handle afresh.
        project = null;
        sourceConfig = null;
        workflow = null;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postRestore()
     */
    public void postRestore() {
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleDelete#preDelete()
     */
    public void preDelete() {
    }
    public void postDelete() {
        try {
            // The event carries an event type name, the deleted-event type and this profile's id.
            JSONObject json = new JSONObject();
            json.put("event_type_name", "DistributedEvent");
            json.put("distributedEventType", DISTRIBUTED_EVENT_TYPE_DELETED);
            json.put("profileId", getId());
            
            Event event = new Event(json);
            
            EventService eventService = DistributedEventServiceFactory.getEventService();
            eventService.sendEvent(event);
        }
        catch (Exception e) {
            // Any failure in building or sending the event is logged and swallowed, so postDelete
            // never throws.
            log.error("Unable to send event for Dependency change.");
        }
    }

    @Override
    public void store() {
        // A new source config is stored before the profile itself; an already persisted one is not
        // stored again here.
        if (getSourceConfig() != null) {
            if (getSourceConfig().isNew()) {
                getSourceConfig().store();    
            }
        }
        
        super.store();
        
        // Reading the array loads the dependency list if it is not loaded yet; only new
        // dependencies are stored, after the profile.
        Dependency[] dependencyArray = getDependencyArray();
        for (Dependency element : dependencyArray) {
            if (element.isNew()) {
                element.store();
            }
        }
        
        if (artifactDeliverList != null) {
            for (ArtifactDeliverPatterns artifactDeliver : artifactDeliverList) {
                if (artifactDeliver.isNew()) {
                    artifactDeliver.store();
                }
            }
        }
    }
    
    /**
     * Builds an unsaved copy with the same project and name, duplicated source config, stamp
     * generators and dependencies, and rebuilt artifact configs; the workflow is not copied.
     */
    public BuildProfile duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        
        BuildProfile result;
        
        try {
            result = new BuildProfile(getProject(), getName());
        
            result.setDescription(getDescription());
            
            if (getSourceConfig() != null) {
                result.setSourceConfig(getSourceConfig().duplicate());
            }
            
            result.setDependencyConflictStrategy(getDependencyConflictStrategy());
            
            // Copies the trigger-only flag, which like the other settings marks the new copy
            // dirty.
            result.setTriggerOnlyDependencies(this.isTriggerOnlyDependencies());
            
            Handle[] styles = getStyleHandleArray();
            
            for (Handle style : styles) {
                NewStampGenerator oldSG = getGeneratorForStyle(style);
                
                // Styles whose generator lookup returns null are skipped, so the copy has no entry
                // for them.
                if (oldSG != null) {
                    result.setStampGeneratorForStampStyle(style, oldSG.duplicate());
                }
            }
            
            Dependency[] dependencies = getDependencyArray();
            
            for (Dependency dep : dependencies) {
                Dependency depDupe = dep.duplicate();
                // Each duplicated dependency is repointed so the copy, wrapped as an
                // AnthillProject, becomes the dependent.
                depDupe.setDependent(new AnthillProject(result));

                result.addDependency(depDupe);
            }
            
            ArtifactDeliverPatterns[] configs = getArtifactConfigArray();
            
            for (ArtifactDeliverPatterns config : configs) {
                // Each config is created with the copy as its profile, which is what lets
                // addArtifactConfig accept it.
                ArtifactDeliverPatterns temp = new ArtifactDeliverPatterns(result, config.getArtifactSet());
                temp.setBaseDirectory(config.getBaseDirectory());
                
                temp.setArtifactPatterns(config.getArtifactPatternsString());
                temp.setArtifactExcludePatterns(config.getArtifactExcludePatternsString());
                
                result.addArtifactConfig(temp);
            }
        }
        finally {
            // Runs even if copying throws, so the end trace always pairs with the begin trace.
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }
        
        return result;
    }
    
    public int compareTo(BuildProfile o) {
        // Compares "project - workflow" text ignoring case, so "Alpha - build" and "alpha - Build"
        // compare as 0.
        int result = this.getProjectAndWorkflowName().compareToIgnoreCase(o.getProjectAndWorkflowName());
        
        return result;
    }

    protected Map<Handle, NewStampGenerator> getStyleHandleToStampTokenMap() {
        // Double-checked lazy loading under this object's lock: a profile with no id gets an empty
        // HashMap, while a stored one gets the generators restored by the factory.
        if (styleHandle2stampToken == null) {
            synchronized (this) {
                if (styleHandle2stampToken == null) {
                    if (this.getId() == null) {
                        styleHandle2stampToken = new HashMap<Handle, NewStampGenerator>();
                    }
                    else {
                        try {
                            styleHandle2stampToken 
                                    = BuildProfileFactory.getInstance()
                                            .lazyRestoreAllStampGeneratorForProfile(this);
                        }
                        catch (PersistenceException e) {
                            // Factory failures are rethrown unchecked, so callers of the stamp
                            // methods need not declare PersistenceException.
                            throw new PersistenceRuntimeException(e);
                        }
                    }
                }
            }
        }
        
        return styleHandle2stampToken;
    }

    public void setTriggerOnlyDependencies(boolean triggerOnlyDependencies) {
        // Marks dirty only when the flag actually flips.
        if (this.triggerOnlyDependencies != triggerOnlyDependencies) {
            setDirty();
            this.triggerOnlyDependencies = triggerOnlyDependencies;
        }
    }

    public boolean isTriggerOnlyDependencies() {
        return triggerOnlyDependencies;
    }
    
    public boolean isActive() {
        // Requires both project and workflow to be set or resolvable; it is active only when both
        // of them are.
        return getProject().isActive() && getWorkflow().isActive();
    }
}
