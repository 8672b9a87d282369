/*
 * Represents a stored project that owns source configurations, job configurations, workflows,
 * versions, properties and property value groups. Each collection is read from its factory into a
 * transient cache on first use. The folder, life-cycle model and environment group are kept as
 * handles and dereferenced on demand, and status, stamp, artifact and cleanup settings are read
 * through the model. Each mutator that calls setDirty first passes a write-permission check.
 * duplicate copies the project and its children and redirects references through an old-to-new
 * map, while delete removes children before the project.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.agentfilter.any.AgentFilterImplAny;
import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.artifacts.ArtifactSetGroup;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestFactory;
import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobconfig.JobConfigFactory;
import com.torrotix.anthill3.domain.jobconfig.generic.GenericJobConfig;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTraceFactory;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentProperty;
import com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentPropertyFactory;
import com.torrotix.anthill3.domain.project.prop.ProjectProperty;
import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.anthill3.domain.property.PropertyHolder;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupHolder;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Permission;
import com.torrotix.anthill3.domain.security.PermissionFactory;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.SourceConfigFactory;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.stamp.StampStyleGroup;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.anthill3.domain.task.Task;
import com.torrotix.anthill3.domain.task.TaskFactory;
import com.torrotix.anthill3.domain.version.Version;
import com.torrotix.anthill3.domain.version.VersionFactory;
import com.torrotix.anthill3.domain.version.event.VersionCreatedEvent;
import com.torrotix.anthill3.domain.version.event.VersionDeletedEvent;
import com.torrotix.anthill3.domain.version.event.VersionMovedUpEvent;
import com.torrotix.anthill3.domain.workflow.RunWorkflowStepConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowComparator;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.domain.workflow.WorkflowFactory;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.collections.LazyPersistentHashSet;
import com.torrotix.persistence.collections.LazyPersistentSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * A Project
 */
public class Project
        extends AbstractPersistent
        implements Named, PropertyHolder<ProjectProperty>, PropertyValueGroupHolder {

    /***************************************
     * Fields
     ***************************************/
    private static final long serialVersionUID = 4272406632845321197L;

    /**
     * Once set through the String constructor or setName, the name is trimmed and never blank; a
     * project built with the no-argument constructor starts with a null name.
     */
    String name = null;
    String description = null;
    /**
     * A fresh project is active and not a template; setActive and markActive are the only shown
     * ways to change the active flag.
     */
    boolean isActive = true;
    boolean isTemplate = false;
    // This is the cached sourceConfig class that has been set on the project. Even if
    // the project is empty, it should not be possible to add a Source type that is
    // different than the one originally added.
    private Class<? extends SourceConfig<?>> sourceConfigType = null;
    /**
     * Owned configuration that setQuietPeriodConfig attaches to this project; quietPeriod below is
     * a separate number that duplicate copies as-is.
     */
    private QuietPeriodConfig quietPeriodConfig = null;
    private long quietPeriod = 0;

    // Life Cycle Model
    boolean isLifeCycleBased = true;
    /**
     * Transient object cache for the persisted handle below, filled by getLifeCycleModel on first
     * access; the environment group and the folder use the same object-plus-handle pattern.
     */
    private transient LifeCycleModel lifeCycleModel = null;
    protected Handle lifeCycleModelHandle = null;

    // Environment Group
    private transient EnvironmentGroup envGroup = null;
    protected Handle envGroupHandle = null;

    private transient Folder folder = null;
    protected Handle folderHandle = null;

    /**
     * Null means not loaded yet; initProperties fills it with an empty list for a new project or
     * with the stored properties otherwise.
     */
    private List<ProjectProperty> propertyList = null;
    /**
     * Filled by initSecurityResource, which restores it or, for a new project, creates it;
     * updateResourceName keeps its name equal to the project name.
     */
    private Resource securityResource = null;

    /**
     * Transient caches that stay null until first use. Once loaded they also hold additions that
     * have not been stored, and getMaterializedReferenceArray reports every loaded cache.
     */
    private transient List<SourceConfig<?>> sourceConfigList = null;

    private transient List<Version> versionList = null;
    private transient List<JobConfig> genericJobConfigList = null;
    private transient List<Workflow> workflowList = null;

    /**
     * Not transient, unlike the caches above; addPropertyValueGroup numbers each new member by its
     * position in this set.
     */
    LazyPersistentSet<PropertyValueGroup> propertyValueGroups =
            new LazyPersistentHashSet<PropertyValueGroup>();

    /***************************************
     * Constructors
     ***************************************/
    /**
     * Constructor
     */
    public Project() {
    }

    /**
     * Constructor
     *
     * @param isNew
     */
    public Project(boolean isNew) {
        // The flag goes to the base class; isNew() later decides whether properties and the
        // security resource are created or restored.
        super(isNew);
    }

    /**
     * Constructor
     *
     * @param name
     */
    public Project(String name) {
        // Blank or null names fail here before trim is reached, so a name of only spaces is
        // refused instead of becoming an empty name.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        this.name = name.trim();
    }

    public Project(Folder folder) {
        // Write access to the target folder is checked before the project joins it; object and
        // handle are both set, so getFolder needs no dereference.
        Folder.assertWrite(folder);
        this.folder = folder;
        this.folderHandle = Handle.valueOf(folder);
    }

    /***************************************
     * Public Methods
     ***************************************/

    /**
     * Sets the name of the Project
     */
    public void setName(String name) {
        // The comparison uses the trimmed value, so setName(" Core ") on a project already named
        // "Core" changes nothing; only a real change marks dirty, with its write check, and
        // renames the security resource and the workflows.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        final String trimmedName = name.trim();

        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            setDirty();
            this.name = trimmedName;
            updateResourceName();
        }
    }

    /**
     * Gets the name of the Project
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the description of the Project
     */
    public void setDescription(String description) {
        // Unlike setName, null and blank descriptions are accepted; dirty is marked only when the
        // value differs.
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * Gets the description of the Project
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the isTemplate
     *
     * @deprecated
     */
    @Deprecated
    public void setTemplate(boolean isTemplate) {
        this.isTemplate = isTemplate;
    }

    /**
     * Gets the TemplateStatus of the Project
     *
     * @deprecated
     */
    @Deprecated
    public boolean isTemplate() {
        return isTemplate;
    }

    /**
     * Should this Project get its set of StatusGroup, ArtifactSetGroup,
     * ArtifactSet and StampStyleGroup from its linked LifeCycleModel.
     */
    public boolean isLifeCycleBased() {
        return isLifeCycleBased;
    }

    /**
     * Sets the flag directly; setLifeCycleModel also forces it to true whenever the linked model
     * actually changes.
     */
    public void setLifeCycleBased(boolean isLifeCycleBased) {
        this.isLifeCycleBased = isLifeCycleBased;
    }

    /**
     * Gets the active status of the Project
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Gets the quiet period configuration for the Project
     */
    public QuietPeriodConfig getQuietPeriodConfig() {
        return this.quietPeriodConfig;
    }

    public void setQuietPeriodConfigToDefault() throws PersistenceException {
        // The default comes from freshly restored server settings. Only the three listed types
        // produce a new config; any other value, null included, leaves the current config in
        // place.
        QuietPeriodType defaultType =
                ServerSettingsFactory.getInstance().restore().getDefaultQuietPeriodType();

        if (QuietPeriodType.ChangeLog.equals(defaultType)) {
            // The change-log variant gets an agent filter that accepts any agent; the other two
            // variants are created with no further setup.
            QuietPeriodConfigChangeLog changelogQPC = new QuietPeriodConfigChangeLog();
            changelogQPC.setAgentFilter(new AgentFilterImplAny());
            this.setQuietPeriodConfig(changelogQPC);
        }
        else if (QuietPeriodType.RepositoryTriggered.equals(defaultType)) {
            this.setQuietPeriodConfig(new QuietPeriodConfigRepoTriggered());
        }
        else if (QuietPeriodType.None.equals(defaultType)) {
            this.setQuietPeriodConfig(new QuietPeriodConfigNone());
        }
    }

    /**
     * Sets the specified quiet period configuration for the Project
     */
    public void setQuietPeriodConfig(QuietPeriodConfig quietPeriodConfig) {
        // Dirty is marked on every call, even when the same config is passed again; a non-null
        // config is made owned by this project, and null simply clears the field.
        setDirty();

        this.quietPeriodConfig = quietPeriodConfig;
        if (this.quietPeriodConfig != null) {
            this.quietPeriodConfig.setOwner(this);
        }
    }

    /**
     * Gets the quiet period for the Project
     */
    public long getQuietPeriod() {
        return quietPeriod;
    }

    /**
     * @param quietPeriod
     */
    public void setQuietPeriod(long quietPeriod) {
        // Marks dirty on every call, whether or not the value changed.
        setDirty();

        this.quietPeriod = quietPeriod;
    }

    /**
     * Gets the LifeCycleModel of this Project
     */
    public LifeCycleModel getLifeCycleModel() {
        // Dereferences the handle once and keeps the result in the transient field; without a
        // handle the result is null.
        if (lifeCycleModel == null && lifeCycleModelHandle != null) {
            lifeCycleModel = (LifeCycleModel) lifeCycleModelHandle.dereference();
        }

        return lifeCycleModel;
    }

    /**
     * Sets the LifeCyclemodel for this Project
     */
    public void setLifeCycleModel(LifeCycleModel lifeCycleModel) {
        // Once a model is linked it can be replaced but not removed; a project that has never had
        // a handle may still be given null.
        if (lifeCycleModelHandle != null && lifeCycleModel == null) {
            throw new IllegalArgumentException("Project Life-Cycle Model can not be changed to null");
        }

        // Equality is judged on handles, so passing another instance of the same stored model is a
        // no-op and does not touch isLifeCycleBased.
        final Handle lifeCycleModelHandle = Handle.valueOf(lifeCycleModel);
        if (!ObjectUtil.isEqual(lifeCycleModelHandle, this.lifeCycleModelHandle)) {
            setDirty();
            this.lifeCycleModel = lifeCycleModel;
            this.lifeCycleModelHandle = lifeCycleModelHandle;
            this.isLifeCycleBased = true;
        }
    }

    /**
     * Gets the StatusGroup of this Project
     * This is determined by the LifeCycleModel
     */
    public StatusGroup getStatusGroup() {
        // Status group, stamp style group, artifact set group and cleanup config all come from the
        // linked model and are null when no model is linked.
        if (this.getLifeCycleModel() != null) {
            return getLifeCycleModel().getStatusGroup();
        }
        else {
            return null;
        }
    }

    /**
     * Gets StampStyleGroup of this Project
     * This is determined by the LifeCycleModel
     */
    public StampStyleGroup getStampStyleGroup() {
        if (this.getLifeCycleModel() != null) {
            return getLifeCycleModel().getStampStyleGroup();
        }
        else {
            return null;
        }
    }

    /**
     * Gets the EnvironmentGroup for this Project
     */
    public EnvironmentGroup getEnvironmentGroup() {
        if (envGroup == null && envGroupHandle != null) {
            envGroup = (EnvironmentGroup) envGroupHandle.dereference();
        }

        return envGroup;
    }

    /**
     * Sets the EnvironmentGroup for this Project
     */
    public void setEnvironmentGroup(EnvironmentGroup envGroup) {
        // Dirty is marked on every call and the object and handle are replaced together; null is
        // accepted here, unlike setFolder.
        setDirty();

        this.envGroup = envGroup;
        this.envGroupHandle = Handle.valueOf(envGroup);
    }

    /**
     * Sets the EnvironmentGroup Handle for this Project
     */
    protected void setEnvironmentGroupHandle(Handle envGroupHandle) {
        // Dropping the cached object makes the next getEnvironmentGroup dereference the new handle
        // instead of returning the old group.
        setDirty();

        this.envGroup = null;
        this.envGroupHandle = envGroupHandle;
    }

    /**
     * Gets the ArtifactSetGroup of this Project
     */
    public ArtifactSetGroup getArtifactSetGroup() {
        if (getLifeCycleModel() != null) {
            return getLifeCycleModel().getArtifactSetGroup();
        }
        else {
            return null;
        }
    }

    /**
     * Runs in two parts: when a type is known, resetSourceConfigurations deletes the stored source
     * configurations and clears the type; then non-library definitions of visible, active
     * workflows reset their own type and each visible job's type is set to null.
     */
    public void resetSourceConfigType() {
        // Clear out (delete) existing source configurations before switching Source Type
        if (getSourceConfigType() != null) {
            resetSourceConfigurations();
        }

        // Change SourceConfig for existing WorkflowDefinitions
        Workflow[] workflows = this.getWorkflowArray();
        for (Workflow workflow : workflows) {
            WorkflowDefinition workflowDef = workflow.getWorkflowDefinition();
            // check if its not library
            if (workflowDef != null && !workflowDef.isLibrary()) {
                workflowDef.resetSourceConfigType();
            }
        }

        // Change SourceConfig for existing Jobs
        JobConfig[] jobConfigs = this.getJobConfigArray();
        for (JobConfig jc : jobConfigs) {
            jc.setSourceConfigType(null);
        }
    }

    public void setSourceConfigType(Class<? extends SourceConfig<?>> sourceConfigType) {
        // A type can only be set when none is held: null is refused and a switch from one class to
        // another is refused, so callers must reset first. Passing the type already held, or null
        // while the field is null, skips these checks.
        if (!ObjectUtils.equals(this.sourceConfigType, sourceConfigType)) {
            if (sourceConfigType == null) {
                throw new IllegalArgumentException(String.format(
                        "Can not set source type to null, use #resetSourceConfigType to clear it"));
            }
            else if (this.sourceConfigType != null) {
                throw new IllegalArgumentException(String.format(
                        "Can not change directly from one source type (%s) to another (%s)",
                        this.sourceConfigType, sourceConfigType));
            }
            else {
                setDirty();

                this.sourceConfigType = sourceConfigType;
            }
        }

        // Change SourceConfig for existing WorkflowDefinitions
        Workflow[] workflows = this.getWorkflowArray();
        for (Workflow workflow : workflows) {
            WorkflowDefinition workflowDef = workflow.getWorkflowDefinition();
            // check if its not library
            if (workflowDef != null && !workflowDef.isLibrary()) {
                workflowDef.setSourceConfigType(sourceConfigType);
            }
        }

        // Change SourceConfig for existing Jobs
        JobConfig[] jobConfigs = this.getJobConfigArray();
        for (JobConfig jc : jobConfigs) {
            jc.setSourceConfigType(sourceConfigType);
        }
    }

    public Class<? extends SourceConfig<?>> getSourceConfigType() {
        // With no cached type, the stored non-deleted source configurations decide it: the first
        // one fixes the type and each later one must be assignable to it, or an
        // IllegalStateException is thrown. With no live configuration the field stays null and the
        // query repeats on the next call.
        if (sourceConfigType == null) {
            SourceConfigFactory factory = SourceConfigFactory.getInstance();

            try {
                for (SourceConfig<?> sc : factory.restoreAllForProject(this)) {
                    if (sc.isDeleted()) {
                        // skip
                    }
                    else {
                        if (sourceConfigType == null) {
                            sourceConfigType = sc.getSourceConfigType();
                        }

                        if (!sourceConfigType.isAssignableFrom(sc.getClass())) {
                            throw new IllegalStateException(
                                    "sourceConfig type: "
                                            + sc.getClass()
                                            + " is not valid for sourceConfig type "
                                            + sourceConfigType.getName());
                        }
                    }
                }
            }
            catch (PersistenceException e) {
                // Checked persistence failures are rethrown unchecked, the same pattern the other
                // lazy loaders in this class use.
                throw new PersistenceRuntimeException(e);
            }
        }

        return sourceConfigType;
    }

    /**
     * Gets the CleanupConfig of this Project
     * This is determined by the LifeCycleModel
     */
    public CleanupConfig getCleanupConfig() {
        if (getLifeCycleModel() != null) {
            return getLifeCycleModel().getCleanupConfig();
        }
        else {
            return null;
        }
    }

    /**
     * Gets the Folder for this Project
     */
    public Folder getFolder() {
        if (folder == null && folderHandle != null) {
            folder = (Folder) folderHandle.dereference();
        }

        return folder;
    }

    /**
     * Sets the Folder for this Project
     */
    public void setFolder(Folder folder) {
        // A project always needs a folder, so null is refused; the write check on the folder runs
        // only when its handle differs from the current one.
        if (folder == null) {
            throw new IllegalArgumentException("Project must have a Folder");
        }

        final Handle folderHandle = Handle.valueOf(folder);
        if (!ObjectUtil.isEqual(this.folderHandle, folderHandle)) {
            Folder.assertWrite(folder);

            setDirty();

            this.folder = folder;
            this.folderHandle = folderHandle;
        }
    }

    @Deprecated
    private void initSourceConfigCache() {
        // Loads every stored source configuration into a list sorted by name, fixing the cached
        // type from the first entry when none is known and rejecting entries not assignable to it.
        if (sourceConfigList == null) {
            SourceConfigFactory factory = SourceConfigFactory.getInstance();
            try {
                SourceConfig<?>[] array = factory.restoreAllForProject(this);
                sourceConfigList = new ArrayList<SourceConfig<?>>();

                for (int i = 0; i < array.length; i++) {
                    if (sourceConfigType == null) {
                        sourceConfigType = array[i].getSourceConfigType();
                    }

                    if (!sourceConfigType.isAssignableFrom(array[i].getClass())) {
                        throw new IllegalStateException(
                                "sourceConfig type: "
                                        + array[i].getClass()
                                        + " is not valid for sourceConfig type "
                                        + sourceConfigType.getName());
                    }

                    sourceConfigList.add(array[i]);
                }

                Collections.sort(sourceConfigList, new Persistent.NameComparator());
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    @Deprecated
    public void addSourceConfig(SourceConfig<?> sourceConfig) {
        // The cache is loaded first so the type check below also covers stored configurations. The
        // first configuration fixes the project's type and later ones must have an assignable
        // type; the configuration is linked and cached but not stored here.
        initSourceConfigCache();

        if (this.sourceConfigType == null) {
            this.sourceConfigType = sourceConfig.getSourceConfigType();
        }
        else {
            if (!sourceConfigType.isAssignableFrom(sourceConfig.getSourceConfigType())) {
                throw new IllegalArgumentException("Was expecting SourceConfig of type: " + sourceConfigType.getName());
            }
        }
        sourceConfig.setProject(this);
        sourceConfigList.add(sourceConfig);

        setDirty();
    }

    @Deprecated
    public void removeSourceConfig(SourceConfig<?> sourceConfig) {
        initSourceConfigCache();
        // Removing the last cached configuration clears the type, so another source type can be
        // chosen afterwards; dirty is marked only in that case.
        sourceConfigList.remove(sourceConfig);

        if (sourceConfigList.size() == 0) {
            sourceConfigType = null;
            setDirty();
        }
    }

    @Deprecated
    public SourceConfig<?>[] getSourceConfigArray() {
        initSourceConfigCache();
        // Copies the name-sorted cache into a new array, so changes to the result do not reach the
        // cache.
        SourceConfig<?>[] result = new SourceConfig[sourceConfigList.size()];
        for (int i = 0; i < sourceConfigList.size(); i++) {
            result[i] = sourceConfigList.get(i);
        }
        return result;
    }

    @Deprecated
    public SourceConfig<?> getSourceConfig(String name) {
        // Linear search in name order; the first exact, case-sensitive match wins, and null is
        // returned when nothing matches.
        SourceConfig<?> result = null;
        SourceConfig<?>[] sourceConfigArray = getSourceConfigArray();

        for (SourceConfig<?> sourceConfig : sourceConfigArray) {
            if (StringUtils.equals(sourceConfig.getName(), name)) {
                result = sourceConfig;
                break;
            }
        }

        return result;
    }

    @Deprecated
    public SourceConfig<?> getSourceConfig(Long id) {
        SourceConfig<?> result = null;
        SourceConfig<?>[] sourceConfigArray = getSourceConfigArray();

        for (SourceConfig<?> sourceConfig : sourceConfigArray) {
            // Entries without an id are skipped, so a configuration that has never been stored
            // cannot be found by id.
            Long sourceConfigId = sourceConfig.getId();
            if (sourceConfigId != null && sourceConfigId.equals(id)) {
                result = sourceConfig;
                break;
            }
        }

        return result;
    }

    public JobConfig[] getJobConfigArray() {
        JobConfig[] result = null;

        List<JobConfig> resultList = new ArrayList<JobConfig>();

        // Built from the visible generic job configs only; hidden ones come from
        // getHiddenGenericJobConfigArray instead.
        Collections.addAll(resultList, getGenericJobConfigArray());

        result = new JobConfig[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    public StampStyle[] getStampStyleArray() {
        // Without a life-cycle model there is no stamp style group, and an empty array is returned
        // instead of null.
        if (this.getStampStyleGroup() == null)
            return new StampStyle[0];
        return this.getStampStyleGroup().getStampStyleArray();
    }

    public StampStyle getStampStyle(String name) {
        StampStyle result = null;
        StampStyle[] stampStyleArray = getStampStyleArray();

        for (StampStyle stampStyle : stampStyleArray) {
            if (StringUtils.equals(stampStyle.getName(), name)) {
                result = stampStyle;
                break;
            }
        }

        return result;
    }

    public StampStyle getStampStyle(Long id) {
        StampStyle result = null;
        StampStyle[] stampStyleArray = getStampStyleArray();

        for (StampStyle stampStyle : stampStyleArray) {
            Long stampStyleId = stampStyle.getId();
            if (stampStyleId != null && stampStyleId.equals(id)) {
                result = stampStyle;
                break;
            }
        }

        return result;
    }

    private void initGenericJobConfigCache() {
        // Only GenericJobConfig instances from the factory result are kept, which the casts in the
        // getters below depend on.
        if (genericJobConfigList == null) {
            JobConfigFactory factory = JobConfigFactory.getInstance();

            try {
                JobConfig[] array = factory.restoreAllForProject(this);
                genericJobConfigList = new ArrayList<JobConfig>();
                for (JobConfig element : array) {
                    if (element instanceof GenericJobConfig) {
                        genericJobConfigList.add(element);
                    }
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    public GenericJobConfig createGenericJobConfig() {
        initGenericJobConfigCache();

        // The new config joins the cache at once, so lookups find it immediately, but it is not
        // stored here.
        GenericJobConfig result = new GenericJobConfig(this);
        genericJobConfigList.add(result);

        return result;
    }

    public GenericJobConfig createGenericJobConfig(String name) {
        GenericJobConfig result = createGenericJobConfig();
        result.setName(name);

        return result;
    }

    public void removeGenericJobConfig(GenericJobConfig promotion) {
        initGenericJobConfigCache();
        // Removal touches only the cache; nothing is deleted from storage here.
        genericJobConfigList.remove(promotion);
    }

    public GenericJobConfig[] getGenericJobConfigArray() {
        initGenericJobConfigCache();
        GenericJobConfig[] result = null;

        List<GenericJobConfig> resultList = new ArrayList<GenericJobConfig>();

        GenericJobConfig jobConfig = null;

        // Keeps cache order; the hidden variant below returns exactly the complement, so the two
        // arrays together cover the whole cache.
        for (int i = 0; i < genericJobConfigList.size(); i++) {
            jobConfig = (GenericJobConfig) genericJobConfigList.get(i);

            if (!jobConfig.isHidden()) {
                resultList.add(jobConfig);
            }
        }

        result = new GenericJobConfig[resultList.size()];

        resultList.toArray(result);

        return result;
    }

    public GenericJobConfig[] getHiddenGenericJobConfigArray() {
        initGenericJobConfigCache();
        GenericJobConfig[] result = null;

        List<GenericJobConfig> resultList = new ArrayList<GenericJobConfig>();

        GenericJobConfig jobConfig = null;

        for (int i = 0; i < genericJobConfigList.size(); i++) {
            jobConfig = (GenericJobConfig) genericJobConfigList.get(i);

            if (jobConfig.isHidden()) {
                resultList.add(jobConfig);
            }
        }

        result = new GenericJobConfig[resultList.size()];

        resultList.toArray(result);

        return result;
    }

    public GenericJobConfig getGenericJobConfig(String name) {
        initGenericJobConfigCache();

        GenericJobConfig result = null;

        // Hidden and visible configs are searched alike, and the first exact name match in cache
        // order is returned.
        for (int i = 0; i < genericJobConfigList.size(); i++) {
            GenericJobConfig promotion = (GenericJobConfig) genericJobConfigList.get(i);

            if (StringUtils.equals(promotion.getName(), name)) {
                result = promotion;
                break;
            }
        }

        return result;
    }

    public GenericJobConfig getGenericJobConfig(Long id) {
        initGenericJobConfigCache();

        GenericJobConfig result = null;

        for (int i = 0; i < genericJobConfigList.size(); i++) {
            GenericJobConfig promotion = (GenericJobConfig) genericJobConfigList.get(i);

            Long promotionId = promotion.getId();

            if (promotionId != null && promotionId.equals(id)) {
                result = promotion;
                break;
            }
        }

        return result;
    }

    /**
     * Loads the workflows of this project into the cache
     */
    private void initWorkflowCache() {
        // Every workflow is loaded regardless of hidden or active state; the getters below all
        // filter this single list.
        if (workflowList == null) {
            WorkflowFactory factory = WorkflowFactory.getInstance();
            try {
                Workflow[] array = factory.restoreAllForProject(this);
                workflowList = new ArrayList<Workflow>();

                for (Workflow element : array) {
                    workflowList.add(element);
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    public Workflow createWorkflow(String name) {
        Workflow result = createWorkflow();
        result.setName(name);

        return result;
    }

    /**
     * Create a workflow
     */
    public Workflow createWorkflow() {
        initWorkflowCache();
        // A new workflow is visible to the array getters at once but is not stored here.
        Workflow result = new Workflow(this);
        workflowList.add(result);

        return result;
    }

    /**
     * Remove a workflow
     */
    public void removeWorkflow(Workflow workflow) {
        initWorkflowCache();
        // Only the cache changes; the stored workflow is not deleted.
        workflowList.remove(workflow);
    }

    private Workflow[] toSortedWorkflowArray(List<Workflow> workflowList) {
        // Sorting works on a copy, so the cache keeps load order while every returned array
        // follows WorkflowComparator.
        Workflow[] result = workflowList.toArray(new Workflow[0]);

        Arrays.sort(result, new WorkflowComparator());

        return result;
    }

    public Workflow[] getHiddenWorkflowArray() {
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow workflow : workflowList) {
            if (workflow.isHidden()) {
                resultList.add(workflow);
            }
        }

        return toSortedWorkflowArray(resultList);
    }

    public Workflow[] getInactiveWorkflowArray() {
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow workflow : workflowList) {
            if (!workflow.isActive()) {
                resultList.add(workflow);
            }
        }

        return toSortedWorkflowArray(resultList);
    }

    public Workflow[] getWorkflowArray() {
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow workflow : workflowList) {
            // Visible means not hidden and active; a workflow that is both hidden and inactive
            // appears in both getHiddenWorkflowArray and getInactiveWorkflowArray.
            if (!workflow.isHidden() && workflow.isActive()) {
                resultList.add(workflow);
            }
        }

        return toSortedWorkflowArray(resultList);
    }

    public Workflow[] getCompleteWorkflowArray() {
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow workflow : workflowList) {
            resultList.add(workflow);
        }

        return toSortedWorkflowArray(resultList);
    }

    /**
     * Get the list of the workflows that have a build profile
     */
    public Workflow[] getOriginatingWorkflowArray() {
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();

        for (Workflow workflow : workflowList) {
            // Originating and non-originating split the visible set by whether a build profile is
            // present, so together they equal getWorkflowArray.
            if (!workflow.isHidden() && workflow.isActive() && workflow.getBuildProfile() != null) {
                resultList.add(workflow);
            }
        }

        return toSortedWorkflowArray(resultList);
    }

    /**
     * Get the list of the workflows that do not have a build profile
     */
    public Workflow[] getNonOriginatingWorkflowArray() {
        initWorkflowCache();

        List<Workflow> resultList = new ArrayList<Workflow>();
        for (Workflow workflow : workflowList) {
            if (!workflow.isHidden() && workflow.isActive() && workflow.getBuildProfile() == null) {
                resultList.add(workflow);
            }
        }

        return toSortedWorkflowArray(resultList);
    }

    /**
     * Get the workflow with the specified name
     */
    public Workflow getWorkflow(String name) {
        initWorkflowCache();

        Workflow result = null;

        // Lookups by name or id scan the full cache in load order, hidden and inactive workflows
        // included.
        for (int i = 0; i < workflowList.size(); i++) {
            Workflow workflow = workflowList.get(i);
            if (StringUtils.equals(workflow.getName(), name)) {
                result = workflow;
                break;
            }
        }

        return result;
    }

    /**
     * Get the workflow with the specific id
     */
    public Workflow getWorkflow(Long id) {
        initWorkflowCache();

        Workflow result = null;

        for (int i = 0; i < workflowList.size(); i++) {
            Workflow workflow = workflowList.get(i);
            Long workflowId = workflow.getId();
            if (workflowId != null && workflowId.equals(id)) {
                result = workflow;
                break;
            }
        }

        return result;
    }

    /**
     * Gets ArtifactSet's on the Project's LifeCycleModel's ArtifactSetGroup
     */
    public ArtifactSet[] getArtifactSetArray() {
        // Artifact lookups go to the model's artifact set group; without one, arrays come back
        // empty and single lookups come back null.
        ArtifactSet[] result = new ArtifactSet[0];

        if (this.getArtifactSetGroup() != null) {
            result = getArtifactSetGroup().getArtifactSetArray();
        }

        return result;
    }

    /**
     * Gets a specific ArtifactSet from the Project's LifCycleModel's ArtifactSetGroup
     */
    public ArtifactSet getArtifactSet(Long id) {
        ArtifactSet result = null;

        if (this.getArtifactSetGroup() != null) {
            result = getArtifactSetGroup().getArtifactSet(id);
        }

        return result;
    }

    /**
     * Gets a specific ArtifactSet from the Project's LifCycleModel's ArtifactSetGroup
     */
    public ArtifactSet getArtifactSet(String name) {
        ArtifactSet result = null;

        if (this.getArtifactSetGroup() != null) {
            result = getArtifactSetGroup().getArtifactSet(name);
        }

        return result;
    }

    /**
     * Gets ArtifactSet names on the Project's LifeCycleModel's ArtifactSetGroup
     */
    public String[] getArtifactSetNames() {
        String[] result = new String[0];

        if (this.getArtifactSetGroup() != null) {
            result = getArtifactSetGroup().getArtifactSetNames();
        }

        return result;
    }

    private void initProperties() {
        if (propertyList == null) {
            // A new project has nothing stored, so it starts with an empty list and skips the
            // factory query.
            if (isNew()) {
                propertyList = new ArrayList<ProjectProperty>();
            }
            else {
                try {
                    propertyList = ProjectFactory.getInstance().restoreAllPropertiesForProject(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    @Override
    public PropertyHolder<? extends Property>
            getInheritedPropertyHolderForProperty(String name) {

        // Project properties inherit from server settings: the settings are returned when they
        // define the name themselves, otherwise the holder they report for it. Settings are
        // restored on every call.
        ServerSettings ss;

        try {
            ss = ServerSettingsFactory.getInstance().restore();

            PropertyHolder<? extends Property> result;
            if (ss.hasProperty(name)) {
                result = ss;
            }
            else {
                result = ss.getInheritedPropertyHolderForProperty(name);
            }
            return result;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    public synchronized ProjectProperty[] getPropertyArray() {
        initProperties();

        // Returns a copy of the shared list; the synchronized property methods all work on the
        // same propertyList.
        return propertyList.toArray(new ProjectProperty[0]);
    }

    @Override
    public List<ProjectProperty> getPropertyList() {
        // The result is an unmodifiable snapshot and does not follow later adds or removals.
        return Collections.unmodifiableList(Arrays.asList(getPropertyArray()));
    }

    @Override
    public synchronized ProjectProperty getProperty(String name) {
        ProjectProperty result = null;

        // Exact, case-sensitive match; addProperty refuses a second property with the same name,
        // so the first match is the only one added through it.
        for (ProjectProperty prop : getPropertyArray()) {
            if (name.equals(prop.getName())) {
                result = prop;
                break;
            }
        }

        return result;
    }

    @Override
    public synchronized boolean hasProperty(String name) {
        return getProperty(name) != null;
    }

    @Override
    public synchronized void addProperty(ProjectProperty prop) {
        initProperties();

        // A property without a usable name is refused before anything changes.
        if (StringUtils.isBlank(prop.getName())) {
            throw new IllegalArgumentException(
                    "A ProjectProperty without a name can not be added.");
        }

        // Adding the same instance twice is a silent no-op, while another instance with an
        // existing name is refused. On success the owner is set and the list is re-sorted by the
        // property's natural order.
        if (!propertyList.contains(prop)) {
            if (getProperty(prop.getName()) != null) {
                throw new IllegalArgumentException(
                        "A property with that name already exists in this project.");
            }

            setDirty();

            prop.setOwner(this);
            propertyList.add(prop);

            Collections.sort(propertyList);
        }
    }

    @Override
    public synchronized void removeProperty(String name) {
        initProperties();

        // Only the first property with a matching name is removed and, unlike the overload below,
        // its owner is left set; dirty is marked only when something is removed.
        for (int i = 0; i < propertyList.size(); i++) {
            ProjectProperty property = propertyList.get(i);

            if (StringUtils.equals(name, property.getName())) {
                setDirty();

                propertyList.remove(i);
                break;
            }
        }
    }

    public synchronized void removeProperty(ProjectProperty prop) {
        initProperties();

        // Matching uses equals; a match has its owner cleared before removal.
        if (propertyList.contains(prop)) {
            setDirty();

            prop.setOwner(null);
            propertyList.remove(prop);
        }
    }

    public String getHolderDescrition() {
        // For a project named Core this returns "Project - Core".
        return "Project - " + getName();
    }

    private synchronized void initVersionCache() {
        if (versionList == null) {
            VersionFactory factory = VersionFactory.getInstance();

            try {
                Version[] array = factory.restoreAllForProject(this);

                // Copies the factory array into a growable list; each version's position in this
                // list is kept equal to its seq.
                versionList = new ArrayList<Version>(Arrays.asList(array));
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    /**
     * Get all versions for this project.
     */
    public synchronized Version[] getVersionArray() {
        initVersionCache();
        // Returns a copy in seq order.
        Version[] result = new Version[versionList.size()];
        versionList.toArray(result);

        return result;
    }

    /**
     * Add a version
     */
    public synchronized void addVersion(Version version) {
        initVersionCache();

        // A version already present is ignored. A new one gets seq equal to the current size, so
        // with three versions at seq 0 to 2 it gets seq 3, and a created event is sent; the
        // version is not stored here.
        if (!versionList.contains(version)) {
            version.setProject(this);
            version.setSeq(versionList.size());
            versionList.add(version);

            EventService.getInstance().sendEvent(new VersionCreatedEvent(version));
        }
    }

    /**
     * Remove a version
     */
    public synchronized void removeVersion(Version version) {
        initVersionCache();

        // After removal, later versions are renumbered starting at the removed seq: removing seq 1
        // from seqs 0 to 3 turns the former 2 and 3 into 1 and 2. The event goes out only when the
        // version was present.
        if (versionList.remove(version)) {
            EventService.getInstance().sendEvent(new VersionDeletedEvent(version));
            for (int i = version.getSeq(); i < versionList.size(); i++) {
                versionList.get(i).setSeq(i);
            }
        }
    }

    /**
     * Gets the version for the given ID
     */
    public Version getVersion(Long id) {
        Version result = null;
        Version[] versionArray = getVersionArray();
        for (Version element : versionArray) {
            // equals is called on the supplied id, so the id must be non-null; versions without
            // ids never match.
            if (id.equals(element.getId())) {
                result = element;
                break;
            }
        }
        return result;
    }

    /**
     * Moves the Version up in sequence
     */
    public synchronized void moveVersionUp(int seq) {
        initVersionCache();

        // Index 0 has nothing above it and indexes at or past the size are out of range, so both
        // are ignored. For seq 2 the version at index 2 moves to index 1, the displaced one drops
        // to index 2, and both seqs are rewritten.
        if (0 < seq && seq < versionList.size()) {
            Version version = versionList.remove(seq);
            versionList.add(seq - 1, version);
            versionList.get(seq - 1).setSeq(seq - 1);
            versionList.get(seq).setSeq(seq);

            EventService.getInstance().sendEvent(new VersionMovedUpEvent(version));
        }
    }

    /**
     * Moves the Version down in sequence
     */
    public synchronized void moveVersionDown(int seq) {
        // Moving seq down is moving seq + 1 up; for the last version seq + 1 equals the size, so
        // nothing moves.
        moveVersionUp(seq + 1);
    }

    /***************************************
     * Public Methods : Variables
     ***************************************/

    public ProjectEnvironmentProperty[] getAllEnvironmentProperties() throws PersistenceException {
        // The factory is queried on every call; environment properties are not cached on the
        // project.
        return ProjectEnvironmentPropertyFactory.getInstance().restoreAllForProject(this);
    }

    public ProjectEnvironmentProperty[]
            getEnvironmentProperties(ServerGroup environment)
                    throws PersistenceException {
        return ProjectEnvironmentPropertyFactory.getInstance()
                .restoreAllForProjectAndServerGroup(this, environment);
    }

    /**
     * Duplicates this project and all of it's child objects.
     */
    public Project duplicate() {
        // The map records old-to-new pairs for objects and their handles; newObjects keeps
        // insertion order, so copies are fixed up and stored in creation order, and adding a copy
        // twice has no effect.
        HashMap<Serializable, Serializable> updateReferenceMap = new HashMap<Serializable, Serializable>();
        Set<Serializable> newObjects = new LinkedHashSet<Serializable>();

        // dupe main project
        Project newProject = new Project();
        // "Core" becomes "Core (copy)". The folder, life-cycle model and environment group are
        // shared, not copied, and setFolder checks write access to the original's folder.
        newProject.setName(this.getName() + " (copy)");
        newProject.setDescription(this.getDescription());
        newProject.setFolder(this.getFolder());
        newProject.setActive(this.isActive());
        newProject.setTemplate(this.isTemplate());
        // The copy's flag follows whether a model exists, not the original's own flag.
        newProject.setLifeCycleBased(this.getLifeCycleModel() != null);
        if (this.getLifeCycleModel() != null) {
            newProject.setLifeCycleModel(this.getLifeCycleModel());
        }
        newProject.setEnvironmentGroup(this.getEnvironmentGroup());
        newProject.setQuietPeriod(this.getQuietPeriod());
        if (this.getQuietPeriodConfig() != null) {
            // The config is duplicated rather than shared, since setQuietPeriodConfig makes the
            // receiving project its owner.
            newProject.setQuietPeriodConfig(this.getQuietPeriodConfig().duplicate());
        }

        ProjectProperty[] propertyArray = this.getPropertyArray();
        for (ProjectProperty element : propertyArray) {
            // Each property is duplicated before it is added, so the copy gets its own owner link.
            newProject.addProperty((ProjectProperty) element.duplicate());
        }

        // Assigned to the field directly, bypassing setSourceConfigType and its propagation to
        // workflows and jobs, which the copy does not have yet.
        newProject.sourceConfigType = this.getSourceConfigType();

        // store the new project
        newProject.store();

        // The copy is stored before any child is duplicated; it becomes the first entry in
        // newObjects and is mapped from the original so references to this project in copied
        // children can be redirected.
        newObjects.add(newProject);
        addReferenceMapping(updateReferenceMap, this, newProject);

        // dupe all job configs
        JobConfig[] jobs = this.getJobConfigArray();
        List<JobConfig> jobsWithStepsRunningWorkflows = new ArrayList<JobConfig>();

        for (JobConfig oldJob : jobs) {
            // Each visible job config is duplicated and pointed at the new project; its mapping
            // lets other copies that refer to the old job be redirected.
            JobConfig newJob = oldJob.duplicate();
            newJob.setProject(newProject);
            newObjects.add(newJob);
            addReferenceMapping(updateReferenceMap, oldJob, newJob);

            try {
                // Jobs holding a step that runs a workflow are collected here; reading the step
                // configs can throw a checked exception, which is rethrown unchecked.
                for (StepConfig stepConfig : newJob.getStepConfigArray()) {
                    if (stepConfig instanceof RunWorkflowStepConfig) {
                        jobsWithStepsRunningWorkflows.add(newJob);
                        break;
                    }
                }
            }
            catch (StepConfigException e) {
                throw new RuntimeException(e);
            }
        }

        // get an array of Workflows and reorder for inner project dependencies
        List<Workflow> workflowList =
                reorderWorkflowsByInnerProjectDependencies(this.getWorkflowArray());
        // Only visible, active workflows are copied, reordered so in-project dependencies come
        // first and their copies are in the map before any dependent is copied. The copy's cache
        // is created directly, so it is never loaded from storage.
        newProject.workflowList = new ArrayList<Workflow>();

        // dupe each workflow
        for (Workflow oldWork : workflowList) {
            // A workflow whose copy is already in the map is reused rather than copied again;
            // otherwise it is copied with the map, and both the workflow and its definition are
            // mapped.
            Workflow newWork = (Workflow) updateReferenceMap.get(oldWork);
            if (newWork == null) {
                newWork = oldWork.duplicateForCopy(newProject, updateReferenceMap);
                addReferenceMapping(updateReferenceMap, oldWork, newWork);
                if (oldWork.getWorkflowDefinition() != null) {
                    addReferenceMapping(updateReferenceMap, oldWork.getWorkflowDefinition(),
                            newWork.getWorkflowDefinition());
                }
            }

            newProject.workflowList.add(newWork);
            newObjects.add(newWork);
            // Library definitions are left out of the copies to store, while project-specific
            // definitions are queued.
            if (newWork.getWorkflowDefinition() != null
                    && !newWork.getWorkflowDefinition().isLibrary()) {
                newObjects.add(newWork.getWorkflowDefinition());
            }

            // For originating workflows the profile, the wrapper project built from it, its
            // dependencies and its source config are mapped or queued, so the fix-up pass below
            // can redirect dependency references.
            BuildProfile oldProf = oldWork.getBuildProfile();
            if (oldProf != null) {
                BuildProfile newProf = newWork.getBuildProfile();
                newObjects.add(newProf);

                // need to remap buildprofile and anthill project
                addReferenceMapping(updateReferenceMap, oldProf, newProf);
                addReferenceMapping(updateReferenceMap, new AnthillProject(oldProf),
                        new AnthillProject(newProf));

                // dupe dependencies now, which points to the old anthill projects
                for (Dependency dependency : newProf.getAnthillDependencyArray()) {
                    newObjects.add(dependency);
                }

                // remap the sourceconfig
                SourceConfig<?> oldSC = oldProf.getSourceConfig();
                if (oldSC != null) {
                    SourceConfig<?> newSC = newProf.getSourceConfig();
                    addReferenceMapping(updateReferenceMap, oldSC, newSC);
                    newObjects.add(newSC);
                }

                // The profile is queued a second time here; the LinkedHashSet ignores it and keeps
                // its first position.
                newObjects.add(newProf);
            }
        }

        // update references on the new objects and store them
        Iterator newObjectIterator = newObjects.iterator();
        while (newObjectIterator.hasNext()) {
            Object newObject = newObjectIterator.next();
            // Each queued copy has references found in the map replaced through
            // ClassMetaData.replaceValues, then is stored when still new or marked dirty when
            // already stored.
            ClassMetaData.replaceValues(newObject, updateReferenceMap);

            if (newObject instanceof Persistent) {
                Persistent persistent = (Persistent) newObject;

                if (persistent.isNew()) {
                    persistent.store();
                }
                else {
                    persistent.setDirty();
                }
            }
        }

        // dupe envprops
        ProjectEnvironmentProperty[] envProps;
        try {
            envProps = ProjectEnvironmentPropertyFactory.getInstance().restoreAllForProject(this);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }

        // Environment properties are copied field by field onto the new project, keeping the same
        // server group, and each copy is stored at once.
        for (ProjectEnvironmentProperty envProp : envProps) {
            ProjectEnvironmentProperty newEnvProp =
                    new ProjectEnvironmentProperty();
            newEnvProp.setProject(newProject);
            newEnvProp.setName(envProp.getName());
            newEnvProp.setSecureValue(envProp.isSecureValue());
            newEnvProp.setServerGroup(envProp.getServerGroup());
            newEnvProp.setValue(envProp.getValue());
            newEnvProp.setPassToBuilders(envProp.isPassToBuilders());
            newEnvProp.store();
        }

        // dupe PropertyValueGroups
        this.duplicatePropertyValueGroups(newProject);

        // dupe permissions
        try {
            // Permissions are copied by recreating each action and role pair on the copy's
            // security resource, which getSecurityResource restores or, for a new project,
            // creates.
            Resource resource = this.getSecurityResource();
            Resource newResource = newProject.getSecurityResource();
            Permission[] permissions = PermissionFactory.getInstance().restoreAllForResource(resource);

            for (Permission oldPermission : permissions) {
                Permission newPermission = new Permission(newResource, oldPermission.getAction(),
                        oldPermission.getRole());
                newPermission.store();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }

        return newProject;
    }

    protected List<Workflow>
            reorderWorkflowsByInnerProjectDependencies(Workflow[] workflows) {
        // Orders workflows so each comes after the in-project workflows its build profile depends
        // on. Non-originating workflows and originating ones without in-project dependencies go
        // first in input order; the rest wait in a map until all their dependencies are placed.
        List<Workflow> result = new ArrayList<Workflow>();
        Map<Workflow, List<Workflow>> workflow2DependencyWorkflowList =
                new HashMap<Workflow, List<Workflow>>();

        for (Workflow workflow : workflows) {
            if (workflow.isOriginating()) {
                BuildProfile buildProfile = workflow.getBuildProfile();
                Dependency[] dependencies = buildProfile.getAnthillDependencyArray();

                for (Dependency dependency : dependencies) {
                    // Only dependencies on a wrapper project whose build profile belongs to this
                    // project count; dependencies on other projects are ignored.
                    CodestationCompatableProject dependencyProject = dependency.getDependency();
                    if (dependencyProject != null
                            && dependencyProject instanceof AnthillProject) {
                        AnthillProject anthillProject = (AnthillProject) dependencyProject;
                        BuildProfile dependencyBuildProfile = anthillProject.getBuildProfile();

                        if (dependencyBuildProfile != null
                                && this.equals(dependencyBuildProfile.getProject())) {
                            Workflow dependencyWorkflow = dependencyBuildProfile.getWorkflow();
                            // Each dependent workflow gets a list of the workflows it waits for; a
                            // dependency listed twice adds two entries.
                            if (!workflow2DependencyWorkflowList.containsKey(workflow)) {
                                List<Workflow> dependencyWorkflowList =
                                        new ArrayList<Workflow>();
                                dependencyWorkflowList.add(dependencyWorkflow);
                                workflow2DependencyWorkflowList.put(workflow,
                                        dependencyWorkflowList);
                            }
                            else {
                                List<Workflow> dependencyWorkflowList =
                                        workflow2DependencyWorkflowList.get(workflow);
                                dependencyWorkflowList.add(dependencyWorkflow);
                            }
                        }
                    }
                }

                if (!workflow2DependencyWorkflowList.containsKey(workflow)) {
                    result.add(workflow);
                }
            }
            else {
                result.add(workflow);
            }
        }

        // Each pass places one ready workflow and restarts the scan, taking ready ones in HashMap
        // iteration order, not input order. With A depending on B and B depending on nothing, B is
        // placed first and A on the next pass.
        while (!workflow2DependencyWorkflowList.isEmpty()) {
            boolean placed = false;
            Iterator<Map.Entry<Workflow, List<Workflow>>> itr =
                    workflow2DependencyWorkflowList.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Workflow, List<Workflow>> entry = itr.next();
                Workflow workflow = entry.getKey();
                List<Workflow> dependencyWorkflowList = entry.getValue();
                boolean lackingDependency = false;
                for (int i = 0; i < dependencyWorkflowList.size() && !lackingDependency; i++) {
                    Workflow dependencyWorkflow = dependencyWorkflowList.get(i);
                    // A dependency not yet in the result blocks the workflow, including one absent
                    // from the input array, such as a hidden or inactive workflow.
                    if (!result.contains(dependencyWorkflow)) {
                        lackingDependency = true;
                    }
                }

                if (!lackingDependency) {
                    itr.remove();
                    result.add(workflow);
                    placed = true;
                    break;
                }
            }

            // Dependencies that can never be placed keep the remaining workflows in input order.
            if (!placed) {
                // When nothing can be placed, as with A and B depending on each other, the
                // leftovers are appended in input order and the map is cleared to end the loop.
                for (Workflow workflow : workflows) {
                    if (workflow2DependencyWorkflowList.containsKey(workflow)) {
                        result.add(workflow);
                    }
                }
                workflow2DependencyWorkflowList.clear();
            }
        }

        return result;
    }

    /**
     * Set the active status
     */
    public void setActive(boolean isActive) {
        // Marks dirty only on a real change; markActive below marks dirty every time.
        if (this.isActive != isActive) {
            setDirty();
            this.isActive = isActive;
        }
    }

    /**
     * Mark Project as active, even if already set to active.
     */
    public void markActive() {
        setDirty();
        this.isActive = true;
    }

    protected Set<PropertyValueGroup> getPropertyValueGroupSet() {
        return propertyValueGroups;
    }

    @Override
    public PropertyValueGroup[] getPropertyValueGroups() {
        // Returns a fresh array in the set's iteration order.
        return this.getPropertyValueGroupSet().toArray(new PropertyValueGroup[0]);
    }

    @Override
    public PropertyValueGroup[] getPropertyValueGroupsWithType(String type) {
        Set<PropertyValueGroup> result = new LinkedHashSet<PropertyValueGroup>();

        for (PropertyValueGroup group : this.getPropertyValueGroupSet()) {
            // Exact type match; the result keeps the set's iteration order.
            if (type.equals(group.getType())) {
                result.add(group);
            }
        }

        return result.toArray(new PropertyValueGroup[0]);
    }

    public void addPropertyValueGroup(PropertyValueGroup pvg) {
        // The group must already name this project as its container, otherwise nothing is added.
        if (!equals(pvg.getContainer())) {
            throw new IllegalArgumentException("PropertyValueGroup does not belong to this owner");
        }

        // Adding a group already present returns false and leaves its seq alone; a new group gets
        // seq equal to its position, so the third group added gets 2.
        boolean changed = this.getPropertyValueGroupSet().add(pvg);

        if (changed) {
            pvg.setSeq(this.getPropertyValueGroupSet().size() - 1);
        }
    }

    protected void duplicatePropertyValueGroups(Project target) {
        // Only a target with no groups is accepted, so the copied seq numbers start at zero.
        if (target.getPropertyValueGroups().length > 0) {
            throw new IllegalArgumentException("Target project already has PropertyValueGroups");
        }

        for (PropertyValueGroup pvg : this.getPropertyValueGroupSet()) {
            // Each group is duplicated for the target container, so the container check in
            // addPropertyValueGroup passes.
            PropertyValueGroup pvgDupe = pvg.duplicateForContainer(target);
            target.addPropertyValueGroup(pvgDupe);
        }
    }

    private void resetSourceConfigurations() {
        // The type is cleared first; then the source configuration of every originating workflow,
        // hidden and inactive ones included, is deleted and detached from its profile.
        if (sourceConfigType != null) {
            setDirty();
            this.sourceConfigType = null;
        }

        for (Workflow workflow : this.getCompleteWorkflowArray()) {
            if (workflow.isOriginating()) {
                BuildProfile profile = workflow.getBuildProfile();
                SourceConfig<?> sourceConfig = profile.getSourceConfig();

                if (sourceConfig != null) {
                    sourceConfig.delete();
                    profile.setSourceConfig(null);
                }
            }
        }

        // Every non-library workflow definition and every visible job is marked dirty once the
        // source configurations are gone.
        for (Workflow workflow : this.getCompleteWorkflowArray()) {
            WorkflowDefinition def = workflow.getWorkflowDefinition();

            if (def != null && !def.isLibrary()) {
                def.setDirty();
            }
        }

        for (JobConfig jobConfig : this.getJobConfigArray()) {
            jobConfig.setDirty();
        }
    }

    /********* LAZY LOADED PROPERTIES ***********/
    void initSecurityResource() {
        // Restores the resource attached to this project; if none exists and the project is still
        // new, a project-type resource named after the project is created in memory. A stored
        // project without one keeps null and repeats the lookup on later calls.
        if (securityResource == null) {
            try {
                securityResource = ResourceFactory.getInstance().restoreForPersistent(this);

                if (securityResource == null && isNew()) {
                    ResourceType resourceType =
                            ResourceTypeFactory.getInstance().restore(ResourceType.TYPE_PROJECT);
                    securityResource = new Resource(true, this.getName(), resourceType, new Handle(
                            this));
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    protected Resource getSecurityResource() {
        initSecurityResource();

        return securityResource;
    }

    /**
     * Gets the MaterializedReferences for this Object
     */
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        // Adds the base class's references and every cache that has been loaded; caches still null
        // are skipped, so this never loads a collection just to report it.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getMaterializedReferenceArray());

        helper.addIfNotNull(genericJobConfigList);
        helper.addIfNotNull(sourceConfigList);
        helper.addIfNotNull(versionList);
        helper.addIfNotNull(workflowList);
        helper.addIfNotNull(propertyValueGroups);

        return helper.getArray();
    }

    /**
     * Stores this persistent object
     */
    @Override
    public void store() {
        // A new folder is stored first, so the project refers to a persisted folder.
        if (folder != null && folder.isNew()) {
            folder.store();
        }

        super.store();
        // The security resource is created and stored only when isNew() still reports true after
        // the base store; updateResourceName then brings its name and the workflow names into
        // line.
        if (isNew()) {
            initSecurityResource();
            this.getSecurityResource().store();
            this.updateResourceName();
        }
    }

    @Override
    public void setDirty() {
        // Every mutator that marks dirty passes through this write-permission check before the
        // base class records the change.
        Authority.getInstance().assertPermission(this, "write");
        super.setDirty();
    }

    /**
     * Deletes this persistent object
     */
    @Override
    public void delete()
            throws UnableToDeleteException {
        // A project that has never been stored skips the permission and dependency checks and is
        // deleted directly.
        if (isNew()) {
            super.delete();
            return;
        }

        try {
            // Deletion needs both the administration system function and write permission on this
            // project.
            if (!SystemFunction.hasPermission(SystemFunction.ADMINISTRATION_TAB)) {
                throw new UnableToDeleteException(
                        "Security Exception: User not authorized to perform delete on this Project");
            }

            if (!Authority.getInstance().hasPermission(this, "write")) {
                throw new UnableToDeleteException(
                        "Security Exception: User not authorized to perform delete on this Project");
            }

            // refuse to delete while the project still has build lives
            long[] blids = BuildLifeFactory.getInstance().getNonPreflightIdsForProject(this);

            // The ids are sorted and at most ten are listed: with twelve build lives the message
            // shows the ten lowest ids and ends with ", ...", while with three it shows all three.
            if (blids.length > 0) {
                Arrays.sort(blids);

                final int max = 10;

                final StringBuilder message = new StringBuilder("Unable to delete '"
                        + this.getName() + "' because it has one or more active build lives - [");

                message.append(blids[0]);

                int len = Math.min(max, blids.length);

                for (int i = 1; i < len; i++) {
                    message.append(", ");
                    message.append(blids[i]);
                }

                if (blids.length > max) {
                    message.append(", ...");
                }

                message.append("]");

                throw new UnableToDeleteException(message.toString());
            }

            // refuse to delete while misc jobs (those without buildlifes) exist
            long[] jids = VanillaJobTraceFactory.getInstance().getIdsMiscForProject(this);

            // Uses the same ten-id message format as the build-life check.
            if (jids.length > 0) {
                Arrays.sort(jids);

                final int max = 10;

                final StringBuilder message = new StringBuilder("Misc Job(s) exist for this project - [");

                message.append(jids[0]);

                int len = Math.min(max, jids.length);

                for (int i = 1; i < len; i++) {
                    message.append(", ");
                    message.append(jids[i]);
                }

                if (jids.length > max) {
                    message.append(", ...");
                }

                message.append("]");

                throw new UnableToDeleteException(message.toString());
            }

            // look for and delete all build requests for this project
            BuildRequest[] requests = BuildRequestFactory.getInstance().restoreAll(this.getId());

            // Children go before the project itself: build requests, tasks, all workflows, then
            // visible, hidden and inactive jobs, source configs, environment properties and
            // property value groups.
            for (BuildRequest request : requests) {
                request.delete();
            }

            // look for and delete all tasks for this project
            Task[] tasks = TaskFactory.getInstance().restoreAllTasksForProject(this.getId());

            for (Task task : tasks) {
                task.delete();
            }

            // delete all workflows for this project
            Workflow[] workflows = this.getCompleteWorkflowArray();

            for (Workflow workflow : workflows) {
                workflow.delete();
            }

            // Loop through the job configs to determine if they can be deleted
            JobConfig[] jobconfigs = this.getJobConfigArray();

            for (JobConfig jobconfig : jobconfigs) {
                try {
                    // A job that can't be deleted stops the whole delete; its name is prefixed to
                    // the message so the caller can see which job blocked it.
                    jobconfig.delete();
                }
                catch (UnableToDeleteException ude) {
                    throw new UnableToDeleteException("Could not delete job "
                            + jobconfig.getName() + " - " + ude.getMessage(), ude);
                }
            }

            // Loop through the hidden generic job configs to determine if they can be deleted
            jobconfigs = this.getHiddenGenericJobConfigArray();

            for (JobConfig jobconfig : jobconfigs) {
                try {
                    jobconfig.delete();
                }
                catch (UnableToDeleteException ude) {
                    throw new UnableToDeleteException("Could not delete hidden job "
                            + jobconfig.getName() + " - " + ude.getMessage(), ude);
                }
            }

            // Delete all inactive jobs for this project
            JobConfig[] inactiveJobConfigs =
                    JobConfigFactory.getInstance().restoreInactiveForProject(this);

            for (JobConfig inactiveJobConfig : inactiveJobConfigs) {
                try {
                    inactiveJobConfig.delete();
                }
                catch (UnableToDeleteException ude) {
                    throw new UnableToDeleteException("Could not delete inactive job "
                            + inactiveJobConfig.getName() + " - " + ude.getMessage(), ude);
                }
            }

            // Loop through the source configurations to determine if they can be deleted
            SourceConfig<?>[] sourceArray = this.getSourceConfigArray();

            for (SourceConfig<?> element : sourceArray) {
                element.delete();
            }

            // Delete all environment properties associated with the project
            ProjectEnvironmentProperty[] propArray =
                    ProjectEnvironmentPropertyFactory.getInstance().restoreAllForProject(this);

            for (ProjectEnvironmentProperty element : propArray) {
                element.delete();
            }

            // Delete all property value groups (configurations) for this project
            for (PropertyValueGroup pvg : this.getPropertyValueGroups()) {
                pvg.delete();
            }

            super.delete();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // For id 5 and name Core this yields "Project { id: 5 name: Core}".
        String result = "Project {";

        result += " id: " + this.getId();
        result += " name: " + name;

        result += "}";

        return result;
    }

    private void updateResourceName() {
        Resource resource = this.getSecurityResource();

        // Without a resource, only the workflow names are touched.
        if (resource != null) {
            resource.setName(name);
            resource.store();
        }

        // Each visible, active workflow's name is set again to its current value; hidden and
        // inactive workflows are skipped.
        Workflow[] workflows = this.getWorkflowArray();
        for (Workflow workflow : workflows) {
            workflow.setName(workflow.getName());
        }
    }

    void addReferenceMapping(
            Map<Serializable, Serializable> updateReferenceMap,
            Persistent oldP,
            Persistent newP) {
        // The object and its handle are both mapped, so references held in either form can be
        // replaced during duplicate's fix-up; a later mapping for the same original replaces the
        // earlier one.
        if (oldP == null) {
            throw new IllegalArgumentException("Can not map a null reference");
        }
        updateReferenceMap.put(oldP, newP);
        updateReferenceMap.put(Handle.valueOf(oldP), Handle.valueOf(newP));
    }
}
