/*
 * Defines a persisted job definition that lives either inside a project or, when it has no project
 * handle, in a library folder. Project, lifecycle model and folder are each kept as a transient
 * cached object plus a persisted Handle, and the getters dereference the handle lazily. A project
 * job reads its lifecycle model and source config type from its project, while a library job keeps
 * its own. Most mutators go through setDirty, which first enforces write permission. store creates
 * a library-job security Resource for new library jobs, and delete and markInactive refuse while
 * workflows still use the job.
 */
package com.torrotix.anthill3.domain.jobconfig;

import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectComponent;
import com.torrotix.anthill3.domain.script.PostProcessScript;
import com.torrotix.anthill3.domain.script.step.StepPreConditionScript;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.commons.util.ObjectUtil;

import java.util.HashSet;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public abstract class JobConfig extends AbstractPersistent 
implements LifecycleStoreRestore, ProjectComponent {

    private static final Logger log = Logger.getLogger(JobConfig.class.getName());
    private static final long serialVersionUID = 8366716823838902326L;
    
    /**
     * A null or new job counts as writable. Otherwise the "write" check runs against the security
     * source: the job itself for library jobs, its project for project jobs. A checked
     * PersistenceException is rethrown unchecked.
     */
    public static boolean hasWrite(JobConfig target) {
        if (target == null || target.isNew()) {
            return true;
        }

        try {
            Persistent securitySource = getSecuritySource(target);
            return Authority.getInstance().hasPermission(securitySource, "write");
        } 
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Returns quietly for null. Because hasWrite treats new jobs as writable, this never throws
     * while the job is new. A denial names the job as "job <name>".
     */
    public static void assertWrite(JobConfig target) {
        if (target == null) {
            return;
        }

        if (!hasWrite(target)) {
            throw AuthorizationRuntimeException.createExceptionForCurrentUser("write", "job " + target.getName());
        }
    }

    /**
     * Mirrors hasWrite for the "read" permission, with the same null/new shortcut and the same
     * choice of security source.
     */
    public static boolean hasRead(JobConfig target) {
        if (target == null || target.isNew()) {
            return true;
        }

        try {
            Persistent securitySource = getSecuritySource(target);
            return Authority.getInstance().hasPermission(securitySource, "read");
        } 
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Same contract as assertWrite but for "read"; null is ignored.
     */
    public static void assertRead(JobConfig target) {
        if (target == null) {
            return;
        }

        if (!hasRead(target)) {
            throw AuthorizationRuntimeException.createExceptionForCurrentUser("read", "job " + target.getName());
        }
    }

    /**
     * Passed to getRunnableStepConfigArray to select which steps a run executes.
     */
    public enum RunMode {
        NORMAL, PREFLIGHT
    }
    
    /**
     * A library job (null projectHandle) is its own permission target. A project job defers to its
     * project, which may trigger a lazy dereference of projectHandle.
     */
    private static Persistent getSecuritySource(JobConfig target) {
        Persistent securitySource;
        if(target.isLibraryJobConfig()){
            securitySource = target;
        }
        else{
            securitySource = target.getProject();
        }
        
        return securitySource;
    }
    
    
    /**
     * projectHandle is the persisted link and project only caches its target. A null projectHandle
     * is what makes this a library job.
     */
    protected transient Project project = null;
    protected Handle projectHandle = null;

    /**
     * Only read for library jobs; getSourceConfigType ignores this field while a project is
     * attached.
     */
    protected Class<? extends SourceConfig> sourceConfigType = null;

    /**
     * Same cache/handle pairing as project; consulted only when there is no project.
     */
    protected transient LifeCycleModel model = null;
    protected Handle modelHandle = null;
    
    /**
     * Same cache/handle pairing; folder placement only applies to library jobs, since setFolder
     * rejects project jobs.
     */
    protected transient Folder folder = null;
    protected Handle folderHandle = null;

    protected String name = null;
    protected String description = null;
    protected boolean hidden = false;
    protected boolean active = true;
    
    /**
     * Ensures store creates the Resource at most once until postStore clears the flag, even if
     * store is called repeatedly.
     */
    private boolean stored = false;

    /**
     * Set by store when it creates the library-job Resource.
     */
    protected transient Resource resource;
    
    /**
     * super(true) runs before setFolder. hasWrite skips its check for new jobs, so the setDirty
     * inside the setter passes; the folder itself must still pass Folder.assertWrite.
     */
    public JobConfig(Folder folder) {
        super(true);
        setFolder(folder);
    }
    
    /**
     * Same ordering as the folder constructor, so setProject's setDirty succeeds for the new job.
     */
    public JobConfig(Project project) {
        super(true);
        setProject(project);
    }
    
    /**
     * Leaves project and folder unset and lets the caller choose the new flag.
     */
    protected JobConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Change detection compares handles, not objects, so passing another instance of the same
     * stored project is a no-op and does not mark dirty. Passing null clears only when a handle
     * exists; the folder is never touched here.
     */
    public void setProject(Project project) {

        if (project == null && projectHandle != null) {
            setDirty();
            this.project = null;
            this.projectHandle = null;
        }
        else if (project != null) {
            Handle projectHandle = Handle.valueOf(project);
            if (!ObjectUtil.isEqual(this.projectHandle, projectHandle)) {
                setDirty();
                this.project = project;
                this.projectHandle = projectHandle;
            }
        }
    }
    

    public Project getProject() {
        
        // Restores the transient cache from the handle on first access, e.g. after deserialization
        // where the transient field is null.
        if (project == null && projectHandle != null) {
            project = (Project) projectHandle.dereference();
        }
        
        return project;
    }
    
    public Handle getProjectHandle() {
        return projectHandle;
    }

    /**
     * Move the JobConfig to reside in the library (i.e. unassign it from the project). 
     * @param folder Folder to move the job to.
     */
    public void convertToLibraryJob(Folder folder) {

        // Both preconditions are checked before any permission check or state change, so a
        // rejected call leaves the job untouched.
        if (folder == null) {
            throw new IllegalArgumentException("Folder is required to convert a project job to a library job.");
        }

        if (projectHandle == null) {
            throw new IllegalArgumentException("The job must be a project job to convert.");
        }

        // Write is checked against the job while it is still a project job, meaning against its
        // project, and also against the destination folder.
        assertWrite(this);
        Folder.assertWrite(folder);
        
        setDirty();
        
        // These must be read while the project is still attached, because the getters delegate to
        // it. Once projectHandle is null they would return the job's own, possibly empty, fields,
        // e.g. a null model instead of the project's.
        sourceConfigType = getSourceConfigType();
        model = getLifeCycleModel();
        modelHandle = Handle.valueOf(model);
        // The fields are assigned directly rather than through setProject/setFolder, so the single
        // setDirty above is the only dirty/permission step.
        project = null;
        projectHandle = null;
        
        this.folder = folder;
        this.folderHandle = new Handle(folder);

        // Create a resource for the job config
        try {
            
            // Registers a Resource of the library-job type named after the job and pointing at it.
            // This happens here directly, independent of the stored flag that governs resource
            // creation in store.
            ResourceTypeFactory factory = ResourceTypeFactory.getInstance();
            ResourceType resourceType = factory.restore(ResourceType.TYPE_LIBRARY_JOB);
            Resource resource = new Resource(true, getName(), resourceType, new Handle(this));
            resource.store();
        } 
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Gets the lifecycle model.
     * @return the lifecycle model.
     */
    public LifeCycleModel getLifeCycleModel() {
        
        // Project jobs always return the project's model and ignore the local fields. Library jobs
        // lazily dereference modelHandle into the cache.
        LifeCycleModel model;
        if (getProject() != null) {
            model = getProject().getLifeCycleModel();
        }
        else {
            if (this.model == null && modelHandle != null) {
                this.model = (LifeCycleModel) modelHandle.dereference();
            }
            model = this.model;
        }
        return model;
    }

    
    public void setLifeCycleModel(LifeCycleModel model) {
        
        // Only library jobs own a model. For a project job the model comes from the project, so
        // setting one is an error even if it matches.
        if (getProject() != null) {
            throw new IllegalStateException("Can not set lifecycle of a non-library job.");
        }

        // Comparing handles makes repeated calls with the same model free: no dirty mark and no
        // permission check.
        Handle modelHandle = Handle.valueOf(model);
        if (!ObjectUtils.equals(this.modelHandle, modelHandle)) {
            setDirty();
            this.model = model;
            this.modelHandle = modelHandle;
        }
    }

    /**
     * Gets the folder.
     * @return the folder.
     */
    public Folder getFolder() {
        
        // Lazily restores the transient folder from its handle.
        if (folder == null && folderHandle != null) {
            folder = (Folder) folderHandle.dereference();
        }
        
        return folder;
    }

    public void setFolder(Folder folder) {
        
        // Project jobs have no folder of their own, so any call, even with null, is rejected while
        // projectHandle is set.
        if (projectHandle != null) {
            throw new IllegalStateException("Can not set folder of a non-library job.");
        }

        Handle folderHandle = Handle.valueOf(folder);
        if (!ObjectUtil.isEqual(this.folderHandle, folderHandle)) {
            
            // The destination folder's write permission is checked only when the folder actually
            // changes and is non-null; clearing to null needs write on the job alone, through
            // setDirty.
            if (folder != null) {
                Folder.assertWrite(folder);
            }

            setDirty();
            this.folder = folder;
            this.folderHandle = folderHandle;
        }
    }
    
    public String getSourceConfigTypeName() {
        // Strips the package, e.g. "pkg.sub.FooConfig" becomes "FooConfig"; a name without a dot
        // gives lastIndexOf of -1, so the whole name is kept. Returns null when no type is set.
        String result = null;
        if (getSourceConfigType() != null) {
            String name = getSourceConfigType().getName();
            result = name.substring(name.lastIndexOf(".") + 1);
        }
        return result;
    }

    public Class<? extends SourceConfig> getSourceConfigType() {
        Class<? extends SourceConfig> sourceConfigType = null;
        // The project's type wins whenever a project is attached; the local field matters only for
        // library jobs.
        if (getProject() != null) {
            sourceConfigType = getProject().getSourceConfigType();
        }
        else {
            sourceConfigType = this.sourceConfigType;
        }
        return sourceConfigType;
    }
    
    public void setSourceConfigType(Class<? extends SourceConfig> sourceConfigClass) {
        // A project job may be "set" only to the project's own type, which lets generic copy code
        // run without failing. Any other value throws.
        if (getProject() != null
                && !ObjectUtils.equals(getProject().getSourceConfigType(), sourceConfigClass)) {
            throw new IllegalStateException("Can not set source-config-type of a non-library job.");
        }
        
        // Null-safe change detection: null to null and X to X are no-ops, so only real changes
        // mark dirty. Note that the local field is written even for a project job when the value
        // matches the project.
        boolean modify = false;
        if (sourceConfigClass == null) {
            modify = sourceConfigType != null;
        }
        else {
            modify = !sourceConfigClass.equals(sourceConfigType);
        }

        if (modify) {
            setDirty();
            sourceConfigType = sourceConfigClass;
        }
    }       
    
    public boolean isLibraryJobConfig() {
        // Library status depends only on projectHandle, not on whether a folder is set.
        return projectHandle == null;
    }

    /** 
     * Convert a project job config to a job config that won't be contained in any particular 
     * project.  This will allow the job to be shared between projects via a workflow definition.  
     */
    public void convert2LibraryJobConfig() {

        // Only a project job can be converted; calling it twice fails on the second call.
        if (isLibraryJobConfig()) {
            throw new IllegalStateException("JobConfig is already a Library Job");
        }

        // set default values
        sourceConfigType = getSourceConfigType();
        // Captured before the project is dropped so the job keeps the model it had through the
        // project. Unlike convertToLibraryJob, no folder is assigned and no Resource is created
        // here.
        model = getLifeCycleModel();
        modelHandle = Handle.valueOf(model);
        
        // setProject(null) performs the dirty mark, and with it the write check against the
        // project, then clears both the cache and the handle.
        setProject(null);
    }
    
    public void setName(String name) {
        // Validate throws IllegalArgumentException for null, empty or whitespace-only names.
        // Surrounding whitespace is trimmed before comparing, so "  build " and "build" count as
        // equal.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        name = name.trim();
        
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
            
            // The security Resource is renamed only on a real change, keeping its name aligned
            // with the job.
            updateResourceName();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        // Null-safe comparison; null descriptions are allowed.
        if (!ObjectUtils.equals(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    public String getDescription() {
        return description;
    }
    
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        // Always marks dirty, even when the value is unchanged.
        setDirty();
        this.hidden = hidden;
    }
    
    public WorkDirScript[] getWorkDirScripts() {
        StepConfig[] steps;
        try {
            // The checked step exception is rethrown unchecked so callers need no throws clause.
            steps = getStepConfigArray();
        }
        catch (StepConfigException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        // The set removes duplicates when steps share a script; the resulting array order is not
        // defined.
        HashSet<WorkDirScript> workDirs = new HashSet<WorkDirScript>();
        for (StepConfig step : steps) {
            // Only steps implementing WithWorkDirScript carry a work-dir script; steps whose
            // script is null are skipped.
            if (step instanceof WithWorkDirScript) {
                WithWorkDirScript scriptedStep = (WithWorkDirScript) step;
                if (scriptedStep.getWorkDirScript() != null) {
                    workDirs.add(scriptedStep.getWorkDirScript());
                }
            }
        }
        
        WorkDirScript[] configs = new WorkDirScript[workDirs.size()];
        workDirs.toArray(configs);
        return configs;
    }

    public boolean isActive() {
        return active;
    }

    public void markInactive() {
        try {
            // Project jobs need write on the project, checked through its handle, and must not
            // appear in any non-deleted workflow of that project.
            if (!isLibraryJobConfig()) {
                Authority.getInstance().assertPermission(projectHandle, "write");
                
                // Make sure the job is not in any pending workflows.
                Workflow[] workflows = getProject().getWorkflowArray();

                // Loop through all of the workflows.
                for (int i = 0; i < workflows.length; i++) {
                    // Deleted workflows and workflows with no definition are ignored. The first
                    // live workflow whose definition contains this job aborts with its name in the
                    // message.
                    if (!workflows[i].isDeleted()) {
                        WorkflowDefinition def = workflows[i].getWorkflowDefinition();
    
                        if (def == null || !def.containsJob(this)) {
                            continue;
                        }
                        
                        throw new UnableToDeleteException("Unable to delete '" + getName()
                                + "' because it is used within workflow '" + workflows[i].getName() + "'.");
                    }
                }
            }
            else {
                // In a library cell, make sure job-config is not used by any project or library-workflow.
                StringBuilder message = new StringBuilder();
                
                // Library jobs are blocked by any using project or library workflow definition.
                // Each list is capped at 10 names, with "..." appended when longer; for example,
                // 12 projects list 10 names followed by "...".
                String[] projectNames = JobConfigFactory.getInstance().getProjectNamesUsingJobConfig(this);
                if (projectNames.length > 0) {
                    message.append("in use by project(s) ");
                    for (int i = 0; i < Math.min(projectNames.length, 10); i++) {
                        if (i > 0) {
                            message.append(", ");
                        }
                        message.append(projectNames[i]);
                    }
                    
                    if (projectNames.length > 10) {
                        message.append("...");
                    }
                }

                // When both kinds of use exist, the two parts are joined with " and " into one
                // message.
                String[] workflowDefNames = JobConfigFactory.getInstance().getLibraryWorkflowDefinitionNamesUsingJobConfig(this);
                if (workflowDefNames.length > 0) {
                    if (message.length() > 0) {
                        message.append(" and ");
                    }
                    message.append("in use by library workflow definition(s) ");
                    for (int i = 0; i < Math.min(workflowDefNames.length, 10); i++) {
                        if (i > 0) {
                            message.append(", ");
                        }
                        message.append(workflowDefNames[i]);
                    }
                    if (workflowDefNames.length > 10) {
                        message.append("...");
                    }
                }

                if (message.length() > 0) {
                    throw new UnableToDeleteException("Unable to delete '" + getName()
                            + "' because it is " + message.toString());
                }
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

        // Reached only when no usage was found; the flag is flipped and the job marked dirty for
        // the next store.
        active = false;
        setDirty();
    }

    /**
     * Checks if this job is used by a workflow in any library or non-library cells.
     * 
     * @return True is the job is in use.
     * @throws PersistenceException
     */
    public boolean isInUse() throws PersistenceException{
        // Delegates the usage test to JobConfigFactory, which covers both library and project
        // contexts.
        JobConfigFactory f = JobConfigFactory.getInstance();
        return f.isInUse(this);
    }
    
    @Override
    public void delete() throws UnableToDeleteException {

        try {
            // Write permission is checked before any usage lookup or step deletion.
            assertWrite(this);

            // We need to make sure the job is not in any pending workflows.
            if (isInUse()) {
                if (!isLibraryJobConfig()) {
                    
                    // Unlike markInactive, this scans the project's complete workflow array.
                    Workflow[] workflows = getProject().getCompleteWorkflowArray();

                    for (int i = 0; i < workflows.length; i++) {
                        // We don't care about the deleted workflows.
                        if (!workflows[i].isDeleted()) {
                            // Be sure to check for a null template so it won't cause a NPE.
                            WorkflowDefinition def = workflows[i].getWorkflowDefinition();

                            if (def == null || !def.containsJob(this)) {
                                continue;
                            }
    
                            throw new UnableToDeleteException("Unable to delete '" + getName()
                                    + "' because it is used within workflow '" + workflows[i].getName() + "'.");
                        }
                    }
                }
                else {
                    // If in a library cell, just make sure job-config is not used by any project or library-workflow.
                    StringBuilder message = new StringBuilder();
                    
                    
                    String[] projectNames = JobConfigFactory.getInstance().getProjectNamesUsingJobConfig(this);
                    if (projectNames.length > 0) {
                        message.append("in use by project(s) ");
                        for (int i = 0; i < Math.min(projectNames.length, 10); i++) {
                            if (i > 0) {
                                message.append(", ");
                            }
                            message.append(projectNames[i]);
                        }
                        
                        if (projectNames.length > 10) {
                            message.append("...");
                        }
                    }
    
                    String[] workflowDefNames = JobConfigFactory.getInstance().getLibraryWorkflowDefinitionNamesUsingJobConfig(this);
                    if (workflowDefNames.length > 0) {
                        if (message.length() > 0) {
                            message.append(" and ");
                        }
                        message.append("in use by library workflow definition(s) ");
                        for (int i = 0; i < Math.min(workflowDefNames.length, 10); i++) {
                            if (i > 0) {
                                message.append(", ");
                            }
                            message.append(workflowDefNames[i]);
                        }
                        if (workflowDefNames.length > 10) {
                            message.append("...");
                        }
                    }
    
                    if (message.length() > 0) {
                        throw new UnableToDeleteException("Unable to delete '" + getName()
                                + "' because it is " + message);
                    }
                }
            }

            // Steps are deleted before the job itself, and only after every usage check has
            // passed.
            for (StepConfig step : getStepConfigArray()) {
                step.delete();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        } 
        catch (StepConfigException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        super.delete();
    }
    
    @Override
    public void setDirty() {
        assertWrite(this);
        super.setDirty();
    }

    @Override
    public void store() {
        // The base store runs first; the library-job Resource is created only after it.
        super.store();
        
        // The stored flag stays true until postStore, so repeated store calls in one cycle create
        // at most one Resource.
        if (!stored) {

            stored = true;
            
            // Create a new resource when applicable
            if (isLibraryJobConfig() && isNew() ) {
                try {
                    ResourceType resourceType = ResourceTypeFactory.getInstance().restore(ResourceType.TYPE_LIBRARY_JOB);
                    resource = new Resource(true, getName(), resourceType, new Handle(this));
                    resource.store();
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    public void postStore() {
        // Re-arms store so a later store cycle can again consider creating a Resource.
        stored = false;
    }

    /**
     * Returns a copy.
     */
    public abstract JobConfig duplicate();
    
    /**
     * Return an array of Step Configs for this JobConfig
     */
    public abstract StepConfig[] getStepConfigArray() throws StepConfigException;

    public abstract StepConfig[] getActiveStepConfigArray() throws StepConfigException;

    /**
     * Returns an array of steps that should actually be run to produce the runMode expected behavior.
     * If a run mode is normal, then steps that are run only in preflight mode will be omitted and vice versa.
     * @param runMode One element of RunMode enum.
     * @return array of StepConfigs that should be run using the runMode.
     */
    public abstract StepConfig[] getRunnableStepConfigArray(RunMode runMode) 
            throws StepConfigException;

    public abstract void addStep(int ordinal, StepConfig stepConfig)
        throws StepConfigException;
    
    /**
     * Copy the attributes returned by this class's methods.
     */
    protected void copyCommonAttributes(JobConfig target) {
        // These setters go through setDirty, so the target must be writable, which a new target
        // is. hidden is copied raw and bypasses the dirty mark.
        target.setName(getName());
        target.setDescription(getDescription());
        target.hidden = hidden;
        // The model and source type are copied only from library jobs. For project jobs they come
        // from the project, and target.setLifeCycleModel would throw if the target has a project.
        if (isLibraryJobConfig()) {
            target.setLifeCycleModel(getLifeCycleModel());
            target.setSourceConfigType(sourceConfigType);
        }
    }
    
    protected PostProcessScript[] getPostProcessScripts() {
        StepConfig[] steps;
        try {
            // Step load failures are rethrown unchecked, as in getWorkDirScripts.
            steps = getStepConfigArray();
        }
        catch (StepConfigException e) {
            throw new PersistenceRuntimeException(e);
        }
        // Collects the distinct non-null post-process scripts across all steps; the array order is
        // not defined.
        HashSet<PostProcessScript> ppscriptSet = new HashSet<PostProcessScript>();
        for (StepConfig step : steps) {
            if (step.getPostProcessScript() != null) {
                ppscriptSet.add(step.getPostProcessScript());
            }
        }
        
        PostProcessScript[] ppscripts = new PostProcessScript[ppscriptSet.size()];
        ppscriptSet.toArray(ppscripts);
        return ppscripts;
    }
    
    protected StepPreConditionScript[] getStepPreConditionScripts() {
        StepConfig[] steps;
        try {
            steps = getStepConfigArray();
        }
        catch (StepConfigException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        // Same distinct, non-null collection as for post-process scripts, but for step
        // pre-condition scripts.
        HashSet<StepPreConditionScript> scriptSet = new HashSet<StepPreConditionScript>();
        for (StepConfig step : steps) {
            if (step.getPreConditionScript() != null) {
                scriptSet.add(step.getPreConditionScript());
            }
        }
        
        StepPreConditionScript[] scriptArray = new StepPreConditionScript[scriptSet.size()];
        scriptSet.toArray(scriptArray);
        return scriptArray;
    }

    private void updateResourceName() {
        // Only library jobs have a Resource. When none is stored yet, for instance before the
        // first store, the rename is skipped.
        if (isLibraryJobConfig()) {
            try {
                Resource resource = ResourceFactory.getInstance().restoreForPersistent(this);
                if (resource != null) {
                    resource.setName(name);
                    resource.store();
                }
            } 
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
}
