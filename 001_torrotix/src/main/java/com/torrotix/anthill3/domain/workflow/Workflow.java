package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.lock.LockableResourceFactory;
import com.torrotix.anthill3.domain.notification.NotificationScheme;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectComponent;
import com.torrotix.anthill3.domain.property.CascadablePropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueHolder;
import com.torrotix.anthill3.domain.script.priority.WorkflowPriorityScript;
import com.torrotix.anthill3.domain.script.priority.WorkflowPriorityScriptFactory;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Permission;
import com.torrotix.anthill3.domain.security.PermissionFactory;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.trigger.Trigger;
import com.torrotix.anthill3.domain.trigger.TriggerFactory;
import com.torrotix.anthill3.services.csindex.CodestationIndexService;
import com.torrotix.commons.util.CollectionUtil;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * metadata for a Workflow.
 */
public class Workflow extends AbstractPersistent implements ProjectComponent, 
        PropertyValueHolder<PropertyValue>, LifecycleStoreRestore, LifecycleDelete {

    //**************************************************************************
    // Class
    //**************************************************************************
    
    private static final Logger log = Logger.getLogger(Workflow.class.getName());
    
    public static final String SEC_PERM_EXEC = "execute";
    public static final String SEC_PERM_TASK_EXEC = "task execute";

    private static final long serialVersionUID = -6262477115708003357L;
    private static final String preflightSuffix = " (preflight)";
    
    /**
     * Builds a preflight name no longer than maxLength by trimming the base and appending the
     * suffix. If the base had to be shortened, its last three remaining characters become "..." so
     * the length stays within maxLength. For example, "Nightly Release Build" (21 characters) with
     * maxLength 20 is trimmed to "Nightly " (8 + 12 = 20), then becomes "Night..." and finally
     * "Night... (preflight)", exactly 20 characters.
     */
    static String createPreflightName(String originalName, int maxLength) {
        // create the maximum length base name for the preflight Workflow
        String result = originalName;
        // Drops one character at a time until the base plus the 12-character suffix fits within
        // maxLength.
        while ((result + preflightSuffix).length() > maxLength) {
            result = result.substring(0, (result.length() - 1));
        }
        
        // Truncation happened only if the trimmed base is shorter than the input. In that case the
        // base is cut by 3 more characters so that adding the ellipsis does not push the length
        // back over maxLength.
        if (result.length() < originalName.length()) {
            // Add ellipsis if we chopped off some characters
            result = result.substring(0, (result.length() - 3));
            result += "...";
        }
        
        result += preflightSuffix;
        return result;
    }
    
    //**************************************************************************
    // Instance Members
    //**************************************************************************
    
    private transient Project project = null;
    /**
     * The handles are the persisted links. The transient object fields are caches filled lazily
     * from them.
     */
    Handle projectHandle = null;
    
    private transient NotificationScheme notificationScheme = null;
    Handle notificationSchemeHandle = null;
    
    private transient BuildProfile profile = null;
    Handle profileHandle = null; 
    
    boolean exclusivelyLockingEnv = false;
    List<LockableResourceRef> lockResRefList;

    String name = null;
    String description = null;
    boolean hidden = false;
    boolean isActive = true;
    boolean skippingQuietPeriod = false;
    
    /**
     * Null means the properties have not been loaded yet. initProperties fills the list on first
     * use.
     */
    List<WorkflowProperty> properties = null;
    
    PersistentSet<ServerGroup> environmentSet = null;

    Handle priorityScriptHandle;
    WorkflowPriorityScript priorityScript;
    
    /**
     * The default limit is 5. The setter applies no range check.
     */
    int maxUserPreflightBuilds = 5;
    
    /**
     * Null means the triggers have not been loaded yet.
     */
    transient List<Trigger> triggerList = null;
    
    /**
     * Not null for workflow
     */
    transient WorkflowDefinition workflowDef = null;
    Handle workflowDefHandle = null;
    
    /** 
     * the resource used to hold the ACL for this Workflow 
     */
    private Resource securityResource = null;
    
    
    //**************************************************************************
    // Constructor(s)
    //**************************************************************************
    
    /**
     * constructor
     */
    public Workflow() {
        // Only the public constructor gives a new workflow the normal priority script. The
        // protected constructor leaves the handle unset.
        this(true);
        priorityScriptHandle = WorkflowPriorityScriptFactory.
            NORMAL_PRIORITY_SCRIPT_HANDLE;
    }
    
    /**
     * constructor 
     *
     * @param project Project to create this Object.
     */
    public Workflow(Project project) {
        // this() runs first, so the default priority script is in place before the project is set.
        this();
        setProject(project);
    }
    
    /**
     * protected Constructor
     * 
     * @param isNew
     */
    protected Workflow(boolean isNew) {
        super(isNew);
    }
    

    //**************************************************************************
    // Accessors
    //**************************************************************************
    
    /**
     * Get the Project for this object
     *
     * @return Project for this object
     */
    public Project getProject() {
        if (project == null && projectHandle != null) {
            project = (Project) projectHandle.dereference(); 
        }
        return project;
    }

    /**
     * Set the Project
     *
     * @param project Project
     */
    public void setProject(Project project) { 
        Handle projectHandle = Handle.valueOf(project);
        // Changes are detected by handle, not by object identity. The resource name is refreshed
        // and the project is pushed to the build profile so they stay consistent.
        if (!ObjectUtil.isEqual(this.projectHandle, projectHandle)) {
            setDirty();
            this.project = project;
            this.projectHandle = projectHandle;
            updateResourceName();
            BuildProfile profile = getBuildProfile();
            if (profile != null) {
                profile.setProject(project);
            }
        }
    }
    
    /**
     * @return The handle to the Project
     */
    protected Handle getProjectHandle() {
        return projectHandle;
    }
    
    /**
     * @return the triggers for this workflow
     */
    public Trigger[] getTriggerArray() {
        if (triggerList == null) {
            // Triggers are restored once and cached. Callers get a copy of the array, so changing
            // it does not change the cache.
            try {
                triggerList = new ArrayList<Trigger>();
                Collections.addAll(triggerList, TriggerFactory.getInstance().restoreAllForWorkflow(this));
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        
        return triggerList.toArray(new Trigger[0]);
    }
    
    /**
     * Get the NotificationScheme for this object.
     *
     * @return NotificationScheme for this object.
     */
    public NotificationScheme getNotificationScheme() {
        if (notificationScheme == null && notificationSchemeHandle != null) {
            notificationScheme = (NotificationScheme) notificationSchemeHandle.dereference();
        }
        return notificationScheme;
    }

    public Handle getNotificationSchemeHandle(){
        return notificationSchemeHandle;
    }

    /**
     * Set the NotificationScheme for this object
     *
     * @param notificationScheme NotificationScheme
     */
    public void setNotificationScheme(NotificationScheme notificationScheme) {
        Handle notificationSchemeHandle = Handle.valueOf(notificationScheme);
        if (!ObjectUtil.isEqual(this.notificationSchemeHandle, notificationSchemeHandle)) {
            setDirty();
            this.notificationScheme = notificationScheme;
            this.notificationSchemeHandle = notificationSchemeHandle;
        }       
    }
    
    /**
     * Set the Name for this object
     *
     * @param name Name of object 
     */
    public void setName(String name) {
        // A null or blank name fails with IllegalArgumentException. The name is stored trimmed and
        // copied to the build profile.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        String trimmedName = name.trim();
        if (!ObjectUtil.isEqual(this.name, trimmedName)) {
            setDirty();
            this.name = trimmedName;

            BuildProfile bp = getBuildProfile();
            if (bp != null) {
                bp.setName(trimmedName);
            }
        }
        
        // The resource name is updated even if the name is unchanged
        updateResourceName();
    }

    /**
     * Get the Name for this object
     *
     * @return Name of object
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Set the Description for this object
     *
     * @param description Description of object 
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * Gets the description for this object.
     * 
     * @return The description for this object.
     */
    public String getDescription() {
        return description;
    }
    
    public void setBuildProfile(BuildProfile profile) {
        Handle profileHandle = Handle.valueOf(profile);
        if (!ObjectUtil.isEqual(this.profileHandle, profileHandle)) {
            setDirty();
            this.profile = profile;
            this.profileHandle = profileHandle;
        }       
    }
    
    public BuildProfile getBuildProfile() {
        if (profile == null && profileHandle != null) {
            profile = (BuildProfile) profileHandle.dereference();
        }

        return profile;
    }
    
    /**
     * @return true if the workflow has a BuildProfile (is originating), false otherwise 
     */
    public boolean isOriginating() {
        // Both checks are needed: a profile that was set but never stored may have no handle yet,
        // and a stored one may not be loaded.
        return ((profileHandle != null) || (profile != null)); 
    }

    /**
     * @return name used for the security resource 
     */
    public String getResourceName() {
        Project project = getProject();
        String result = (project == null ? "(none)" : project.getName()) + 
                " - " + getName();

        // Preflight names are rebuilt so the resource name stays within 256 characters.
        // String.replace removes every occurrence of the suffix, not only the trailing one, before
        // the suffix is added again once.
        if (result.endsWith(preflightSuffix)) {
            result = result.replace(preflightSuffix, "");
            result = createPreflightName(result, 256);
        }
        
        return result;
    }

    /**
     * Update the resource name based on the current settings of this workflow
     */
    protected void updateResourceName() {
        Resource resource = getSecurityResource();
        if (resource != null) {
            resource.setName(getResourceName());
        }
    }
    
    /**
     * @return the workflowDef
     */
    public WorkflowDefinition getWorkflowDefinition() {
        if (workflowDef == null && workflowDefHandle != null) {
            workflowDef = (WorkflowDefinition) workflowDefHandle.dereference();
        }
        return workflowDef;
    }

    /**
     * @return the workflowDefHandle
     */
    protected Handle getWorkflowDefinitionHandle() {
        return workflowDefHandle;
    }

    /**
     * This method is idempotent
     * 
     * @param workflowDef the workflow definition to set, must not be null
     */
    public void setWorkflowDefinition(WorkflowDefinition workflowDef) {
        // A null definition is rejected with IllegalArgumentException. Setting the same handle
        // again returns before any permission check or change, which is what makes this method
        // idempotent.
        Handle workflowDefHandle = Handle.valueOf(workflowDef);
        if (workflowDef == null) {
            throw new IllegalArgumentException(
                "Workflow Definition can not be set null");
        }
        if (ObjectUtil.isEqual(this.workflowDefHandle, workflowDefHandle)) {
            return; // no change
        }
        
        // A library definition may only be attached by a user who can read it. A failed check
        // leaves this workflow unchanged.
        if (workflowDef.isLibrary()) {
            Authority.getInstance().assertPermission(workflowDef, 
                    "read");
        }
        
        // The previous definition is dereferenced and deleted before the new one is recorded.
        if (this.workflowDefHandle != null 
                && !getWorkflowDefinition().isLibrary()) {
            getWorkflowDefinition().delete(); // Script workflow definitions are deleted
        }
        
        setDirty();
        this.workflowDef = workflowDef;
        this.workflowDefHandle = workflowDefHandle;
        
        // ensure properties exist
        String[] propertyNames = workflowDef.getPropertyNames();
        // Each property named by the definition is guaranteed to exist. New ones use the name as
        // their label, are user-overridable and cascade according to the server setting. Existing
        // properties keep their settings and are only marked required.
        for (String propertyName : propertyNames) {
            WorkflowProperty prop = getProperty(propertyName);
            if (prop == null) {
                prop = new WorkflowProperty();
                prop.setName(propertyName);
                prop.setLabel(propertyName);
                prop.setUserMayOverride(true);
                prop.setCascaded(isCascadingProperties());
                
                addProperty(prop);
            }
            
            // Always ensure that properties defined by the workflow definition are required.
            prop.setRequired(true);
        }
        
    }
    
    /**
     * True if this is skippingQuietPeriod and false otherwise 
     * 
     * @return the skippingQuietPeriod
     */
    public boolean isSkippingQuietPeriod() {
        return skippingQuietPeriod;
    }
    
    /** 
     * This sets whether or not this workflow can skip quiet periods
     * or not.
     * 
     * @param skippingQuietPeriod if true then this workflow will skip quiet period
     * and if false it will not 
     */
    public void setSkippingQuietPeriod(boolean skippingQuietPeriod) {
        // This always marks the object dirty, even when the value is unchanged.
        setDirty(true);
        this.skippingQuietPeriod = skippingQuietPeriod;
    }

    /**
     * @return the isActive
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * @param isActive the isActive to set
     */
    public void setActive(boolean isActive) {
        if (this.isActive != isActive) {
            setDirty();
            this.isActive = isActive;
        }
    }
    
    public WorkflowPriorityScript getWorkflowPriorityScript() {
        if (priorityScript == null && priorityScriptHandle != null) {
            priorityScript = (WorkflowPriorityScript) priorityScriptHandle
                    .dereference();
        }

        return priorityScript;
    }

    /**
     * @param priorityScript the priority script to set
     */
    public void setWorkflowPriorityScript(WorkflowPriorityScript priorityScript) {
        Handle priorityScriptHandle = Handle.valueOf(priorityScript);
        if (!ObjectUtil.isEqual(this.priorityScriptHandle, priorityScriptHandle)) {
            setDirty();
            this.priorityScript = priorityScript;
            this.priorityScriptHandle = priorityScriptHandle;
        }
    }

    /**
     * Get the handles of the readable ServerGroups for this object.
     * 
     * @return the ServerGroup handles for this object.
     */
    public Handle[] getServerGroupHandleArray() {
       // Groups the current user cannot read are left out. Unlike getServerGroupArray, this method
       // does not filter by the environment group.
       initEnvironments();
       List<Handle> resultList = new ArrayList<Handle>();
       for (ServerGroup serverGroup : environmentSet) {
           try {
               if (Authority.getInstance().hasPermission(serverGroup, 
                       "read")) {
                   resultList.add(Handle.valueOf(serverGroup));
               }
           }
           catch (PersistenceException e) {
               throw new PersistenceRuntimeException(e);
           }
       }
       Handle[] result = new Handle[resultList.size()];
       result = resultList.toArray(result);

       return result;
    }
    
    /**
     * Returns an array of ServerGroups for this workflow
     * @return ServerGroup[]
     */
    public ServerGroup[] getServerGroupArray() {
        initEnvironments();
        HashSet<ServerGroup> resultSet = new HashSet<ServerGroup>();
        // Only return permitted server groups which are in the environment group for this project.
        Project project = getProject();
        // Requires a project. With no environment group the result is empty, and the groups are
        // returned sorted by name.
        EnvironmentGroup envGroup = project.getEnvironmentGroup();
        
        if (envGroup != null) {
            for (ServerGroup serverGroup : environmentSet) {
                try {
                    if ( serverGroup != null && envGroup.containsServerGroup(serverGroup) 
                            && Authority.getInstance().hasPermission(serverGroup, "read")) {
                        resultSet.add(serverGroup);
                    }
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
        
        ServerGroup[] result = resultSet.toArray(new ServerGroup[0]);

        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     * Set the serverGroupList for this object.
     * 
     * @param ServerGroup[]
     */
    public void setServerGroups(ServerGroup[] serverGroupArray) {
        initEnvironments();
        List<ServerGroup> environmentList = Arrays.asList(serverGroupArray);
        // No change and no dirty flag when the array holds exactly the current groups, compared by
        // size and containment.
        if (environmentSet.size() != environmentList.size() 
                || !environmentSet.containsAll(environmentList)) {
            // For an originating workflow any actual change with more than one group is rejected.
            // duplicate relies on assigning groups before the profile is attached.
            if (isOriginating() && serverGroupArray.length > 1) {
                throw new IllegalStateException(
                        "An Originating Workflow Can Only Have One ServerGroup Assigned To It.");
            }
            setDirty();
            environmentSet.clear();
            environmentSet.addAll(environmentList);
        }
    }
     
    /**
     * Remove all ServerGroups for this object.
     */
    public void removeAllServerGroups() {
        initEnvironments();
        if (environmentSet.size() > 0) {
            environmentSet.clear();
            setDirty();
        }
    }
    
    /**
     * Removes any ServerGroups that are not in the Project's 
     * EnvironmentGroup 
     */
    public void updateEnvironmentsForEnvironmentGroup() {
        initEnvironments();
        if (environmentSet.size() <= 0 
                || getProject() == null 
                || getProject().getEnvironmentGroup() == null) {
            return;
        }
        
        
        EnvironmentGroup group = getProject().getEnvironmentGroup();
        // The loop iterates over a copy because removeServerGroup modifies the set and calls back
        // into this method. Each nested call removes at most the remaining outside groups, so the
        // recursion ends.
        for (ServerGroup env : environmentSet.toArray(new ServerGroup[0])) {
            if (env != null && !group.containsServerGroup(env)) {
                removeServerGroup(env);
            }
        }
    }
    
    //
    //  hidden related methods
    //
    
    public boolean isHidden() {
        return hidden;
    }
    
    public void setHidden(boolean hidden) {
        // This always marks the object dirty, even when the value is unchanged.
        setDirty();
        this.hidden = hidden;
    }
    

    //
    //  ServerGroup related methods
    //
    
    /**
     * How many ServerGroup owns this object.
     *
     * @return int count of Environment objects.
     */
    public int getServerGroupCount() {
        initEnvironments();
        return environmentSet.size();
    }

    /**
     * Determines if this object contains the ServerGroup specified
     *
     * @param ServerGroup
     * @return boolean if the Server group is present for this Workflow
     */
    public boolean containsServerGroup(ServerGroup serverGroup) {
        initEnvironments();
        if (serverGroup == null) {
            return false;
        }

        return environmentSet.contains(serverGroup);
    }

    /**
     * Add ServerGroup for this object.
     * 
     * @param ServerGroup
     */
    public void addServerGroup(ServerGroup serverGroup) {
        initEnvironments();
        if (containsServerGroup(serverGroup) || serverGroup == null) {
            return;
        }
        // An originating workflow holds at most one server group.
        if (isOriginating() && environmentSet.size() >= 1) {
            throw new IllegalStateException(
                    "An Originating Workflow Can Only Have One ServerGroup Assigned To It.");
        }

        // Requires a project with an environment group; the group being added must belong to it.
        EnvironmentGroup environmentGroup = getProject().getEnvironmentGroup();
        if (!environmentGroup.containsServerGroup(serverGroup)) {
            throw new IllegalArgumentException(
                    "Cannot add a Server Group that is not in Environment Group "
                    + environmentGroup.getName());
        }
        
        if (environmentSet.add(serverGroup)) {
            setDirty();
        }
        // Also drops any previously assigned groups that are no longer in the project's
        // environment group.
        updateEnvironmentsForEnvironmentGroup();
    }

    /**
     * Adds the server Group to an originating Workflow Removing all other ServerGroups
     * 
     * @param serverGroup
     */
    public void changeOriginatingWorkflowServerGroup(ServerGroup serverGroup) {
        initEnvironments();
        // A null group or one already assigned returns before the originating check, so a
        // non-originating workflow passes silently in that case.
        if (containsServerGroup(serverGroup) || serverGroup == null) {
            return;
        }
        if (!isOriginating()) {
            throw new IllegalStateException(
                    "This method can only be called on Originating Workflows!");
        }
        
        // Clearing first lets addServerGroup pass its one-group limit for originating workflows.
        removeAllServerGroups();
        addServerGroup(serverGroup);
    }

    /**
     * Remove ServerGroup for this object.
     * 
     * @param Environment
     */
    public void removeServerGroup(ServerGroup serverGroup) {
        initEnvironments();
        if (environmentSet.remove(serverGroup)) {
            setDirty();
        }
        updateEnvironmentsForEnvironmentGroup();
    }
    
    /**
     * @return the exclusivelyLockingEnv
     */
    public boolean isExclusivelyLockingEnv() {
        return exclusivelyLockingEnv;
    }

    /**
     * @param exclusivelyLockingEnv the exclusivelyLockingEnv to set
     */
    public void setExclusivelyLockingEnv(boolean exclusivelyLockingEnv) {
        if (this.exclusivelyLockingEnv != exclusivelyLockingEnv) {
            setDirty();
            this.exclusivelyLockingEnv = exclusivelyLockingEnv;
        }
    }

    protected void initLockableResourceRefs() {
        if (lockResRefList == null) {
            // A new workflow has no stored rows, so it starts with an empty list instead of
            // querying.
            if (isNew()) {
                lockResRefList = new ArrayList<LockableResourceRef>();
            }
            else {
                try {
                    lockResRefList = WorkflowFactory.getInstance()
                            .restoreAllLockResRefsForWorkflow(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * @param lockResRef the LockableResourceRef to add to this object
     */
    public void addLockableResourceRef(LockableResourceRef lockResRef) {
        initLockableResourceRefs();
        if (!lockResRefList.contains(lockResRef)) {
            setDirty();
            lockResRef.setOwner(this);
            lockResRefList.add(lockResRef);
        }
    }

    /**
     * @param lockResRef the LockableResourceRef to remove from this object
     */
    public void removeLockableResourceRef(LockableResourceRef lockResRef) {
        initLockableResourceRefs();
        if (lockResRefList.remove(lockResRef)) {
            setDirty();
        }
    }

    /**
     * Remove all of the LockableResourceRef's from this object
     */
    public void removeAllLockableResourceRefs() {
        initLockableResourceRefs();
        if (lockResRefList.size() > 0) {
            lockResRefList.clear();
            setDirty();
        }
    }

    /**
     * @return all of the LockableResourceRef's (scripted and static) for this object.
     */
    public List<LockableResourceRef> getLockableResourceRefs() {
        initLockableResourceRefs();
        // This is a read-only view of the live list, so later additions and removals show through
        // it.
        return Collections.unmodifiableList(lockResRefList);
    }

    /**
     * @return the list of Non-Scripted LockableResourceRef's, Dereferenced
     */
    public List<LockableResource> getStaticLockableResources() {
        initLockableResourceRefs();

        List<LockableResource> lockResList = new ArrayList<LockableResource>();

        for (LockableResourceRef lockResRef : lockResRefList) {
            if (!lockResRef.isScripted()) {
                lockResList.add(lockResRef.getLockableResource());
            }
        }

        return lockResList;
    }

    /**
     * @return all Static LockableResources not currently associated with this Workflow
     */
    public List<LockableResource> getAvailableLockableResources() {
        try {
            List<LockableResource> currentList = getStaticLockableResources();
            LockableResource[] allResources = LockableResourceFactory.getInstance()
                    .restoreAll();
            List<LockableResource> lockResList = new ArrayList<LockableResource>();
            Collections.addAll(lockResList, allResources);
            for (LockableResource lockRes : currentList) {
                // Resources are matched with equals, and only the first occurrence is removed.
                lockResList.remove(lockRes);
            }
            
            return lockResList;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }

    //
    // PropertyValueHolder Properties
    //
    public synchronized WorkflowProperty[] getPropertyArray() {
        initProperties();
        WorkflowProperty[] result = new WorkflowProperty[properties.size()];
        properties.toArray(result);
        return result;
    }
    
    /**
     * Get the size of the property list for the Workflow.
     * 
     * @return int, the number of properties of this workflow  
     */
    public synchronized int getPropertiesSize() {
        initProperties();
        int result = properties.size();
        return result; 
    }
    
    /**
     * Returns a boolean indicating if any of the properties are overridden (and therefore should be set) in a preflight
     * @return boolean indicating if any of the properties are overridden (and therefore should be set) in a preflight
     */
    public boolean isOverriddenProperties() {
        // This is true when any property may be overridden by the user, whether its value is
        // static or dynamic.
        if (getUserOverridablePropertyArray().length != 0) {
            return true;
        }
        return false;
    }

    public synchronized WorkflowProperty[] getUserOverridablePropertyArray() {
        initProperties();
        ArrayList<WorkflowProperty> resultList = new ArrayList<WorkflowProperty>(
            properties.size());
        for (WorkflowProperty prop : properties) {
            if (prop.isUserMayOverride()) {
                resultList.add(prop);
            }
        }
        WorkflowProperty[] result = new WorkflowProperty[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Retrieves the user overridable properties that are neither scripted nor job execution values
     * @return an array of properties.
     */
    public synchronized WorkflowProperty[] getUserOverridableNonDynamicPropertyArray() {
        initProperties();
        ArrayList<WorkflowProperty> resultList = new ArrayList<WorkflowProperty>(
            properties.size());
        for (WorkflowProperty prop : properties) {
            if ((prop.isUserMayOverride()) && (!prop.isScriptedValue()) && (!prop.isJobExecutionValue())) {
                resultList.add(prop);
            }
        }
        WorkflowProperty[] result = new WorkflowProperty[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    private void initProperties() {
        if (properties == null) {
            if (isNew()) {
                properties = new ArrayList<WorkflowProperty>();
            }
            else {
                try {
                    properties = WorkflowFactory.getInstance().
                            restoreAllPropertiesForWorkflow(this);
                    // Restored properties are given this workflow as their owner, as addProperty
                    // does for new ones.
                    for (WorkflowProperty property : properties) {
                        property.setOwner(this);
                    }
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    // Helper method to restore environments
    private void initEnvironments() {
        if (environmentSet == null) {
            if (isNew()) {
                environmentSet = new PersistentHashSet<ServerGroup>();
            }
            else {
                try {
                    ServerGroup[] serverGroups = WorkflowFactory.getInstance().
                            restoreAllEnvironmentsForWorkflow(this);
                    environmentSet = new PersistentHashSet<ServerGroup>(
                            serverGroups);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * Returns the value of the named property
     * @param name the name of the property of interest
     * @return value of the named property, if the named property doesn't exist
     * return null
     */
    public synchronized PropertyValue getPropertyValue(String name) {
        PropertyValue result = null;
        WorkflowProperty property = getProperty(name);
        if (property != null) {
            result = property.getPropertyValue();
        }
        return result;
    }
    
    /**
     * returns an owned reference to the named property, caller must not
     * alter the property
     * @param name the name of the property to retrieve
     * @return corresponding property, null if the property does not exist
     */
    public synchronized WorkflowProperty getProperty(String name) {
        WorkflowProperty result = null;
        WorkflowProperty[] propertiesArray = null;

        propertiesArray = getPropertyArray();
        for (WorkflowProperty workflowProperty : propertiesArray) {
            // The lookup is a linear scan over a copy. name must be non-null, and if two
            // properties share a name the last one wins.
            if (name.equals(workflowProperty.getName())) {
                result = workflowProperty;
            }
        }

        return result;
    }

    /**
     * Reports whether or not the named property exists
     * @param name the name of the property of interest
     * @return true if the property exists and false otherwise
     */
    public synchronized boolean hasProperty(String name) {
        boolean result = false;
        if (getProperty(name) != null) {
            result = true;
        }
        return  result;
    }
    
    /**
     * Reports whether or not the named property exists and is cascaded
     * @param name the name of the property of interest
     * @return true if the property exists, is cascaded and false otherwise
     */
    public synchronized boolean isPropertyCascaded(String name) {
        boolean result = false;
        WorkflowProperty property = getProperty(name);
        if (property != null) {
            result = property.isCascaded();
        }
        return result;
    }

    /**
     * Returns true if this workflow is using dynamic properties that can be overridden
     * @return true if this workflow is using dynamic properties that can be overridden
     */
    public synchronized boolean isUsingOverrideableDynamicProperties() {
        boolean result = false;
        for (WorkflowProperty property : getUserOverridablePropertyArray()) {
            if (property.isScriptedValue() || property.isJobExecutionValue()) {
                result = true;
                break;
            }
        }
        
        return result;
    }

    /**
     * Get the index of a WorkflowProperty on this workflow
     * @param spec the WorkflowProperty to search for
     * @return the index of the WorkflowProperty or -1 if it is not found
     */
    public synchronized int getPropertyIndex(WorkflowProperty spec) {
        initProperties();
        return properties.indexOf(spec);
    }
    
    /*
     * Add a property value to properties.
     * @spec A single property to add
     * @throws IllegalArgumentException if the property has no name or a
     *                                  property with the same name already
     *                                  exists in this workflow 
     */
    public synchronized void addProperty(int index, WorkflowProperty spec) {
        initProperties();
        log.debug("Property Name:" + spec.getName());
        if (spec.getName() == null) {
            throw new IllegalArgumentException(
                "A Property without a name can not be added");
        }

        // Adding the same property again is ignored. A different property with an existing name is
        // rejected. An out-of-range index fails in List.add.
        if (!properties.contains(spec)) {
            log.debug("Property did not exist");
            if (getProperty(spec.getName()) != null) {
                throw new IllegalArgumentException(
                    "A property with that name already exists in this workflow");
            }

            log.debug("Property was added to the List");
            log.debug("There are " + properties.size() + " current properties");

            setDirty();
            spec.setOwner(this);
            properties.add(index, spec);
            log.debug("Now there are " + properties.size() + " properties");
        }
    }
    
    /**
     * Add a workflow property if it is not in this spec.
     * @param spec the property
     */
    public synchronized void addProperty(WorkflowProperty spec) {
        initProperties();
        log.debug("Property Name:" + spec.getName());
        if (spec.getName() == null) {
            throw new IllegalArgumentException(
                "A Property without a name can not be added");
        }
        
        if (!properties.contains(spec)) {
            log.debug("Property did not exist");
            if (getProperty(spec.getName()) != null) {
                throw new IllegalArgumentException(
                    "A property with that name already exists in this workflow");
            }
        
            log.debug("Property was added to the List");
            log.debug("There are " + properties.size() + " current properties");
    
            setDirty();
            spec.setOwner(this);
            properties.add(spec);
            log.debug("Now there are " + properties.size() + " properties");
        }
    }

    /**
     * Remove a property specification from this spec.
     * @param spec the property to remove.
     */
    public synchronized void removeProperty(WorkflowProperty spec) {
        initProperties();
        log.debug("PropertyName:" + spec.getName());
        String propertyName = spec.getName();
        // The property is matched by name, so the stored property with that name is removed even
        // if spec is a different object.
        WorkflowProperty specAct = getProperty(propertyName);
        if (specAct != null) {
            log.debug("Property does exist");
            log.debug("There are " + properties.size() + " current properties");
            
            // Validate that the workflow def does not consider this as a required property
            if (specAct.isRequiredByDefinition()) {
                throw new IllegalArgumentException("Property +\"" 
                        + propertyName + "\" is required by the workflow definition");
            }

            setDirty();
            properties.remove(specAct);
            log.debug("Now there are " + properties.size() + " properties");
        }
    }
    
    /**
     * move the property at the specified index to one notch up in display order
     * @param index the index of the property to move up
     */
    public synchronized void movePropertyUp(int index) {
        initProperties();
        // Index 0 and out-of-range indexes are ignored. For example, [a, b, c] with index 2
        // becomes [a, c, b].
        if ((0 < index) && (index < properties.size())) {
            setDirty();
            properties.add(index - 1, properties.remove(index));
        }
    }

    /**
     * move the property at the specified index to one notch down in display order
     * @param index the index of the property to move down
     */
    public synchronized void movePropertyDown(int index) {
        // Moving down means moving the next entry up, so the last index is a no-op.
        movePropertyUp(index + 1);
    }

    /**
     * @deprecated use duplicate(Project project, boolean duplicateTriggers)
     * @return this workflow duplicated
     */
    @Deprecated
    public Workflow duplicate() {
        return duplicate(getProject(), true);
    }

    /**
     * @param project The project to assign to the duplicated workflow.
     * @param duplicateTriggers true if triggers should be duplicated.
     * @return this workflow duplicated
     */
    protected Workflow duplicate(Project project, boolean duplicateTriggers) {
        return duplicate(name, project, duplicateTriggers);
    }

    /**
     * Method to create an Workflow object that is the same as this object
     * Don't forget to set the Workflow for profile and triggers!
     * Note that this method ignores the status of the workflow and does the following:
     * <ul>
     *   <li> copy this object to a brand new workflow
     *   <li> use newName as the name of the new workflow
     *   <li> copy the environment group association -- if one does exist on this
     *     workflow, then the same one does also exist on the new one 
     *   <li> copy the LockableResourceRef's
     *   <li> copy the BuildProfile and all data that goes with it
     *   <li> optionally, copy the triggers
     *   <li> Update the security resource so that anyone who can see/edit
     *     the original can see/edit the new one
     * </ul>
     * 
     * @param newName the name of the new workflow
     * @param project The project to assign to the duplicated workflow.
     * @param duplicateTriggers true if triggers should be duplicated.  false otherwise.
     * @return the duplicated workflow.
     */
    protected Workflow duplicate(String newName, Project project, boolean duplicateTriggers) {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        try {
            // Only the fields set below are carried over. Hidden, active, exclusive environment
            // locking, the preflight limit and the workflow definition keep the new object's
            // values.
            Workflow result = new Workflow();
            result.setProject(project);
            result.setName(newName);
            result.setNotificationScheme(getNotificationScheme());
            result.setDescription(getDescription());
            
            for (LockableResourceRef lockResRef : getLockableResourceRefs()) {
                LockableResourceRef dupeLockResRef = null;
                if (lockResRef.isScripted()) {
                    dupeLockResRef = new LockableResourceRef(lockResRef.getScript());
                } else {
                    dupeLockResRef = new LockableResourceRef(lockResRef.getLockableResource());
                }
                result.addLockableResourceRef(dupeLockResRef);
            }
            
            // Only the handle is copied. The copy resolves the priority script lazily the first
            // time it is asked for.
            result.priorityScriptHandle = priorityScriptHandle;

            // Server groups are copied before the build profile is attached. At this point the
            // copy is not yet originating, so the originating check in setServerGroups does not
            // reject them.
            result.setServerGroups(getServerGroupArray());
            result.setSkippingQuietPeriod(isSkippingQuietPeriod());
            
            if (getBuildProfile() != null) {
                BuildProfile profile = getBuildProfile().duplicate();
                profile.setProject(project);
                if (profile.getSourceConfig() != null) {
                    profile.getSourceConfig().setProject(project);
                }
                
                result.setBuildProfile(profile);
                profile.setWorkflow(result);
            }
            
            for (WorkflowProperty property : getPropertyArray()) {
                result.addProperty(property.duplicate());
            }
            
            if (duplicateTriggers) {
                // Copied triggers are kept only in the in-memory list. store() later persists them
                // because each one is new.
                result.triggerList = new ArrayList<Trigger>();
                for (Trigger trigger : getTriggerArray()) {
                    Trigger trig = trigger.duplicate();
                    trig.setWorkflow(result);
                    result.triggerList.add(trig);
                }
            }

            if (log.isTraceEnabled()) {
                log.trace("Begin duplicate permissions");
            }

            try {
                // The new workflow is new, so getSecurityResource creates a fresh Resource for it
                // rather than restoring one.
                Resource resource = getSecurityResource();
                Resource newResource = result.getSecurityResource();

                Permission[] permissions = PermissionFactory.getInstance().restoreAllForResource(resource);
                // Each permission held by a non-user role on the original is recreated on the new
                // resource with the same action and role.
                for (Permission permission : permissions) {
                    // Permissions of user roles are not copied to the new resource
                    if (!permission.getRole().isUserRole()) {
                        // Add the permission to the new resource if it was a public role
                        Permission newPermission = new Permission(newResource, 
                                permission.getAction(), 
                                permission.getRole());
                        newResource.addPermission(newPermission);
                    }
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
            finally {
                if (log.isTraceEnabled()) {
                    log.trace("End duplicate permissions");
                }
            }
            return result;
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }

    }
    
    /**
     * 
     * Duplicates references on the Workflow
     * Method to create an Workflow object that is the same as this object.
     * <ul>
     *   <li> copy this object to a brand new workflow
     *   <li> use name + " (Copy)" as the name of the new workflow if project is the same
     *        else copy name operating on the assumption that uniqueness will be checked later
     *   <li> copy the environment group association -- if one does exist on this
     *     workflow, then the same one does also exist on the new one 
     *   <li> copy the LockableResourceRef's
     *   <li> copy the BuildProfile and all data that goes with it
     *   <li> duplicate the triggers
     *   <li> Update the security resource so that anyone who can see/edit
     *        the original can see/edit the new one
     *   <li> record the duplicated objects (workflow, workflow definition) in the
     *        reference map
     * </ul>
     *
     * @param project The project to assign to the duplicated workflow.
     * @param updateReferenceMap the map with the objects that have been duplicated
     * @return the duplicated workflow.
     */
    
    public Workflow duplicateForCopy(Project project, Map<Serializable, Serializable> updateReferenceMap) {
        // Both the object and its handle are recorded, so later reference rewriting can match
        // either form.
        Workflow dupe = duplicate(project, true);
        updateReferenceMap.put(this, dupe);
        updateReferenceMap.put(Handle.valueOf(this), Handle.valueOf(dupe));
        
        // duplicate has already assigned this project, so the equal-handle check makes this call a
        // no-op.
        dupe.setProject(project);
        
        // Give the copy a new name if it stays in the same project;
        // the BuildProfile of an originating workflow always gets the new name
        BuildProfile dupeBP = dupe.getBuildProfile();
        if (ObjectUtil.isEqual(this.getProject(), project)) {
            dupe.setName(getName() + " (Copy)");
            if (isOriginating()) {
                dupe.getBuildProfile().setName(getName() + " (Copy)");
            }
        }
        
        
        // For an originating workflow, dupeBP is non-null, because duplicate copies the build
        // profile whenever one exists.
        if (isOriginating()) {
            SourceConfig dupeSC = dupeBP.getSourceConfig();
            dupeBP.setName(getName() + " (Copy)");
            if (dupeSC != null) {
                dupeSC.setProject(project);
            }
        }
        
        // Copy Workflow Definitions
        if (getWorkflowDefinition() != null) {
            // These fields are assigned directly instead of through setWorkflowDefinition. That
            // skips the read-permission check, the deletion of a previous definition and the
            // property creation; the properties were already copied by duplicate. A library
            // definition is shared, while any other definition is duplicated and recorded in the
            // map.
            WorkflowDefinition workflowDef = getWorkflowDefinition();
            if (workflowDef.isLibrary()) {
                dupe.workflowDef = workflowDef;
            } else {
                dupe.workflowDef = workflowDef.duplicateForCopy(dupe, updateReferenceMap);
                updateReferenceMap.put(workflowDef,dupe.workflowDef);
                updateReferenceMap.put(workflowDefHandle, Handle.valueOf(dupe.workflowDef));
            }
            dupe.workflowDefHandle = Handle.valueOf(dupe.workflowDef);
        }
        
        return dupe;
    }

    /**
     * @param project The project to assign to the duplicated workflow.
     * 
     * Duplicates references on the Workflow
     * @return the duplicated Workflow
     */
    
    public Workflow duplicateForCopy(Project project) {
        return duplicateForCopy(project, new HashMap<Serializable, Serializable>());
    }

    /***
     * Gets the max number of user preflights for this workflow.
     * 
     * @return The max number of user preflights for this workflow.
     */
    public int getMaxUserPreflightBuilds() {
        return maxUserPreflightBuilds;
    }

    /**
     * Sets the max number of user preflights for this workflow.
     * 
     * @param maxUserPreflightBuilds The max number of user preflights for this workflow.
     */
    public void setMaxUserPreflightBuilds(int maxUserPreflightBuilds) {
        if (this.maxUserPreflightBuilds != maxUserPreflightBuilds) {
            setDirty();
            this.maxUserPreflightBuilds = maxUserPreflightBuilds;
        }
    }
    
    @Override
    public String toString() {
        return "Workflow: " + getName();
    }
    
    /**
     * Initializes the security resource with the existing one from the database,
     * or creates a new one for a new object.
     */
    void initSecurityResource() {
        // Restores the existing resource for this workflow. A fresh one is created only for a new
        // object, so an existing workflow without a stored resource leaves this null. Callers such
        // as updateResourceName allow for that.
        if (securityResource == null) {
            try {
                securityResource = ResourceFactory.getInstance().restoreForPersistent(this);
                if (securityResource == null && isNew()) {
                    ResourceType resourceType = ResourceTypeFactory.getInstance().restore(ResourceType.TYPE_WORKFLOW);
                    securityResource = new Resource(true, getResourceName(), resourceType, Handle.valueOf(this));
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**
     * @return the security resource for this object.
     */
    protected Resource getSecurityResource() {
        // Initialize the security resource
        initSecurityResource();
        
        return securityResource;
    }
    
    /**
     * Override for security resource handling.
     */
    @Override
    public void store() {
        
        // The field is checked rather than the handle, so a definition that was never loaded is
        // not restored just to store it. A loaded non-library definition is stored before this
        // workflow.
        if (workflowDef != null) {
            WorkflowDefinition wdef = getWorkflowDefinition();
            if (!wdef.isLibrary()) {
                wdef.store();
            }
        }
        
        super.store();
        // Only a new workflow gets its security resource created and stored here. An existing
        // workflow already has one.
        if (isNew()) {
            // Initialize the security resource if it was for a newly created object
            initSecurityResource();
            
            getSecurityResource().store();
        }
        // The build profile is stored only if it has been loaded and is still new. Changes to an
        // existing profile are not stored here.
        if (profile != null && getBuildProfile().isNew()) {
            getBuildProfile().store();
        }
        // A null list means the triggers were never loaded, so there is nothing to store. Only new
        // triggers are stored.
        if (triggerList != null) {
            Iterator<Trigger> itr = triggerList.iterator();
            while (itr.hasNext()) {
                Trigger trig = itr.next();
                if (trig.isNew()) {
                    trig.store();
                }
            }
        }
    }
        
    @Override
    public void delete() throws UnableToDeleteException {
        // Deletion is refused while any non-preflight build life uses this workflow. Otherwise
        // dependents are removed first: preflights, build profile, triggers, cases, then this row,
        // and finally a non-library definition.
        try {
            BuildLifeFactory factory = BuildLifeFactory.getInstance();
            
            long[] ids = factory.getNonPreflightIdsForWorkflow(this);
            if (ids.length > 0) {
                // The message lists at most the 10 lowest ids in ascending order. For example, ids
                // {30, 4, 17} give "4, 17, 30", and with 12 ids the first 10 are followed by ",
                // ...".
                final int max = 10;
                Arrays.sort(ids);
                StringBuffer b = new StringBuffer("Workflow '" + getName() 
                    + "' is in use by buildlife(s): ");
                b.append(ids[0]);
                int len = Math.min(max, ids.length);
                for (int i = 1; i < len; i++) {
                    b.append(", ");
                    b.append(ids[i]);
                }
                if (ids.length > max) {
                    b.append(", ...");
                }
                throw new UnableToDeleteException(b.toString());
            }
            
            // delete all preflights using this workflow
            for (BuildLife bl : factory.restoreAllPreflightForWorkflow(this)) {
                bl.delete();
            }
            
            BuildProfile buildProfile = getBuildProfile();
            if (buildProfile != null) {
                buildProfile.delete();
            }
            
            Trigger[] triggers = getTriggerArray();
            for (Trigger trigger : triggers) {
                trigger.delete();
            }
            
            // delete all cases belonging to this object
            WorkflowCaseFactory wcFactory = WorkflowCaseFactory.getInstance();
            for (WorkflowCase wc : wcFactory.restoreAllForWorkflow(this)) {
                wc.delete();
            }
            
            super.delete();
            
            // A library definition may be shared by other workflows, so only a non-library
            // definition is deleted along with this one.
            WorkflowDefinition wdef = getWorkflowDefinition();
            if (wdef != null && !wdef.isLibrary()) {
                wdef.delete();
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public Persistent[] getMaterializedReferenceArray() {
        // Collects the materialized references to return
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        // Only objects already loaded into the transient fields are reported. Handles are not
        // dereferenced here.
        helper.addIfNotNull(super.getMaterializedReferenceArray());
        helper.addIfNotNull(project);
        helper.addIfNotNull(notificationScheme);
        helper.addIfNotNull(profile);
        helper.addIfNotNull(triggerList);
        helper.addIfNotNull(priorityScript);
        helper.addIfNotNull(workflowDef);
        helper.addIfNotNull(securityResource);
        return helper.getArray();
    }
    
    /*
     * ----------------- PropertyValueHolder Methods  ------------------
     */

    /**
     * Get an array of the property names for this workflow.
     */
    public String[] getPropertyNames() {
        WorkflowProperty[] properties = getPropertyArray();
        String[] names = new String[properties.length];
        for (int i = 0; i < properties.length; i++) {
            names[i] = properties[i].getName();
        }
        return names;
    }
    
    /**
     * Checks for the named property.
     */
    public boolean hasPropertyValue(String name) {
        return hasProperty(name);
    }

    /**
     * Removes the named property.
     */
    public void removePropertyValue(String name) {
        WorkflowProperty prop = getProperty(name);
        if (prop != null) {
            removeProperty(prop);
        }
    }

    /**
     * Sets a property value.
     */
    public void setPropertyValue(String name, PropertyValue value) {
        // A missing property is created as secure or plain text depending on the value, with
        // cascading taken from the value and user override off. value must be non-null in that
        // case. An existing property keeps its flags and only its value changes.
        WorkflowProperty prop = getProperty(name);
        if (prop == null) {
            if (value.isSecure()) {
                prop = new WorkflowProperty(name, WorkflowPropertyTypeEnum.TEXT_SECURE);
            } else {
                prop = new WorkflowProperty(name, WorkflowPropertyTypeEnum.TEXT);
            }
            prop.setCascaded(value.isCascaded());
            prop.setUserMayOverride(false);
            addProperty(prop);
        }
        prop.setPropertyValue(value);
    }
    
    /**
     * Sets a cascadeable property value.
     */
    public void setPropertyValue(String name, String value, boolean secure) {
        // The cascade flag comes from the server setting rather than from the caller.
        CascadablePropertyValue propValue = new CascadablePropertyValue(value, secure, isCascadingProperties());
        setPropertyValue(name, propValue);
    }
    
    /**
     * Sets a property value as cascadable or not.
     */
    public void setPropertyValue(String name, String value, 
            boolean secure, boolean cascaded) {
        PropertyValue propValue = new CascadablePropertyValue(value, secure, cascaded);
        setPropertyValue(name, propValue);
    }

    /*
     * ----------------- RestoreLifecycle Methods  ------------------
     */

    public void postRestore() {}
    
    public void postStore() {
        if (environmentSet != null) {
            CollectionUtil.reconstructSet(environmentSet);
        }
        
        // index the workflow in codestation
        if (CodestationIndexService.isEnabled() && isOriginating()) {
            // Only originating workflows are indexed, and only when the index service is enabled.
            // postDelete removes the index entry under the same condition.
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            indexService.indexWorkflow(this);
        }
    }
    
    public void preStore() {}

    /*
     * ---------------- DeleteLifecycle Methods ----------------
     */
    public void postDelete() {
        // remove the codestation index for the workflow
        if (CodestationIndexService.isEnabled() && isOriginating()) {
            CodestationIndexService indexService = CodestationIndexService.getInstance();
            indexService.deleteWorkflow(this);
        }
    }
    
    public void preDelete() {}
    
    protected boolean isCascadingProperties() {
        try {
            // Any failure reading server settings falls back to cascading, which is the default.
            return ServerSettingsFactory.getInstance().restore().isCascadingPropertiesToDependencies();
        }
        catch (Exception e) {
            log.warn("Unable to read ServerSettings to determine if properties should be passed to dependencies. " 
                    + "Assuming the default setting of passing them.");
            return true;
        }
    }
}
