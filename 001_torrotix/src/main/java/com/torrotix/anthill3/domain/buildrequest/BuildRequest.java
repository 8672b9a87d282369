package com.torrotix.anthill3.domain.buildrequest;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.CascadablePropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueHolder;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.workflow.DynamicWorkflowPropertyHelper;
import com.torrotix.anthill3.domain.workflow.DynamicWorkflowPropertyHelperFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowCaseFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowProperty;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.logging.LogNamingHelper;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentHashMap;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * A request for this entire workflow to be executed.
 *
 */
public class BuildRequest extends AbstractPersistent 
            implements Serializable, LifecycleStoreRestore, LifecycleDelete,
            PropertyValueHolder<PropertyValue> {
    /**
     * Serial Version ID.
     */
    private static final long serialVersionUID = -7965060927388056983L;

    private static final Logger log = Logger.getLogger(BuildRequest.class);
    
    /** Name of the distributed event type that holds messages to be appended to the log files */
    public static final String DISTRIBUTED_EVENT_TYPE_LOG = "BuildRequestLog";
    
    /** Name of the piece of data in the distributed event that identifies the request */
     public static final String DISTRIBUTED_EVENT_ID_NAME = "requestId";
     
     /** Name of the piece of data in the distributed event that holds the message's text */
      public static final String DISTRIBUTED_EVENT_MSG_NAME = "message";

	/**
	 * Property name under which the id of the request this one was merged into is stored.
	 */
	public static final String PROP_MERGED_BUILD_REQUEST_ID = "merged.build.request.id";

    
    /**
     * Returns a build request to build the build profile.
     * 
     * @param buildProfile The build profile to use.
     * @param user The user who requested this build request to occur.
     * @param requester The Persistent that is the explicit cause within the system for this request.
     *
     * @return The new build request.
     */
    public static BuildRequest createOriginatingRequest(BuildProfile buildProfile,
                                                User user,
                                                RequestSourceEnum requestSource,
                                                Persistent requester) {
        return new BuildRequest(buildProfile, user, requestSource, requester);
    }

    
    /**
     * Returns a preflight request to build the build profile.
     * 
     * @param buildProfile The build profile to use.
     * @param user The user who requested this build request to occur.
     * 
     * @return The new build request.
     */
    public static BuildRequest createPreflightRequest(BuildProfile buildProfile,
                                                      User user) {
        // The requesting user is also recorded as the requester.
        return new BuildRequest(buildProfile, user, user);
    }
        
    
    /**
     * Creates a follow on workflow request (any workflow that is not the originating workflow) for 
     * the input workflow and buildLife and user.
     * 
     * @param buildLife The buildLife to use.
     * @param workflow The workflow to execute.
     * @param user The user who requested this build request to occur.
     * @param requestSource The reason this build request is being requested.
     * @param requester The Persistent that is the explicit cause within the system for this request.
     * 
     * @return The new build request.
     */
    public static BuildRequest createNonOriginatingRequest(BuildLife buildLife,
                                                           Workflow workflow,
                                                           ServerGroup environment,
                                                           User user, 
                                                           RequestSourceEnum requestSource,
                                                           Persistent requester) {
        return new BuildRequest(buildLife, workflow, environment, user, requestSource, requester);
    }
    
    
    /**
     * This creates a request that has no build life and no build profile.
     */
    public static BuildRequest createOperationalRequest(Workflow workflow,
                                                        ServerGroup environment, 
                                                        User user,
                                                        RequestSourceEnum requestSource,
                                                        Persistent requester) {
        return new BuildRequest(workflow, environment, user, requestSource, requester);
    }
    
    /** Format for date-times written to a log. */
    private static final SimpleDateFormat logFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    
    /** The originating build profile, if present */
    protected transient BuildProfile buildProfile;
    /**
     * Handles are what is kept across serialization and storage. The transient field beside each
     * one is only a cache.
     */
    protected Handle buildProfileHandle;
    
    /** 
     * The buildlife for this workflow to occur against, if present. */
    protected transient BuildLife buildLife;
    protected Handle buildLifeHandle;

    /** The workflow being requested. */
    protected transient Workflow workflow;
    protected Handle workflowHandle;

    /** The environment the workflow will execute within */
    protected transient ServerGroup serverGroup;
    protected Handle serverGroupHandle;
    
    /** The user who requested this build request. */ 
    protected transient User user;
    protected Handle userHandle;
    
    /**
     * Why this request was triggered, as passed to the constructors.
     */
    protected RequestSourceEnum requestSource;
    
    /** The Persistent that is the explicit cause within the system for this request. */
    protected transient Persistent requester;
    protected Handle requesterHandle;
    
    /** The date until which the request should be delayed */
    protected Date delayUntilDate;

    /** The date to use for the workspace copy */
    protected Date workspaceDate;
    
    /** The date to trigger the quiet period completion **/
    protected Date quietPeriodDate;
    
    /** The date the request actually started executing */
    protected Date startDate;

    /** The request batch id */
    protected Long batchId;
    
    /**
     * This field tells if build request is a preflight request or not. 
     */
    protected boolean preflight;
    
    /**
     * This field tells if build request is forced or not. 
     */
    protected boolean isForced;
    
    /** The status of the request */
    protected BuildRequestStatusEnum status;
    
    /** Properties of this request */
    protected Map<String, CascadablePropertyValue> name2property = null;

    /** If a change in dependencies from the last successful is the cause of this span of validity */
    protected boolean dependencyChange;

    /** If a change in sourcecode is the cause of this span of validity */
    protected boolean sourceChange;
    
    /** The priority of this request */
    protected WorkflowPriorityEnum priority = WorkflowPriorityEnum.NORMAL;

    /** The explicit dependency build lives that this buildrequest needs */
    private List<CodestationCompatableBuildLife> depBuildLifeList = new ArrayList<>();

    /** Log entries collected until the next store, when they are sent as a distributed event */
    protected StringBuilder additionalLog = new StringBuilder();
 
	/**
	 * Event queued by setStatus and sent by postStore.
	 */
	private BuildRequestEvent statusEvent;
    
    /**
     * Constructor for requests rebuilt from storage. It does none of the checks or property setup
     * the other constructors do.
     */
    public BuildRequest(boolean isNew) {
        super(isNew);
    }

    
    /**
     * Creates a workflow request for the input workflow and buildProfile and user.
     * @param requestSource Reason why this build request is being triggered.
     * @param requester The Persistent that is the explicit cause within the system for this request.
     */
    @Deprecated
    public BuildRequest(BuildProfile buildProfile, User user,
            RequestSourceEnum requestSource, Persistent requester) {
        super();
        
        if (buildProfile == null) {
            throw new NullPointerException("An Originating Workflow Must Be Specified");
        }

        ServerGroup serverGroup = null;
        // The environment is always the first server group of the profile's workflow. The inactive
        // checks only run when there is at least one; with none, the throw at the end is reached.
        if (buildProfile.getWorkflow().getServerGroupArray().length > 0) {
            serverGroup = buildProfile.getWorkflow().getServerGroupArray()[0];

            if (!buildProfile.getWorkflow().isActive()) {
                throw new IllegalStateException("Cannot create request for an inactive workflow: " 
                                                + buildProfile.getWorkflow().getName());
            }    
            if (!buildProfile.getProject().isActive()) {
                throw new IllegalStateException("Cannot create request for an inactive project: " 
                        + buildProfile.getProject().getName());
            }    
            
            this.buildProfile = buildProfile;
            this.buildProfileHandle = new Handle(buildProfile);
            Workflow workflow = buildProfile.getWorkflow();
            this.setWorkflow(workflow);
            
            // Catches a null first entry in the server group array.
            if (serverGroup == null) {
                throw new IllegalStateException("Can not create request for an workflow that does not have a environment: " 
                        + buildProfile.getWorkflow().getName());
                        
            }
            // Only the handle is set here. getServerGroup dereferences it on first use.
            this.serverGroupHandle = Handle.valueOf(serverGroup);
            this.user = user;
            this.userHandle = Handle.valueOf(user);
            this.requestSource = requestSource;
            this.requester = requester;
            this.requesterHandle = Handle.valueOf(requester);
            
            // This must run after the profile, workflow and environment are set. The helper it
            // creates reads getProject(), getWorkflow() and getServerGroup() from this request.
            initWorkflowPropertyDefaultValues(workflow);

            return;
        }

        throw new IllegalStateException("Cannot create request for workflow '" 
                                         + buildProfile.getWorkflow().getName() 
                                         + "' because it has no environments.");
    }
    
    
    /**
     * Creates a preflight workflow request with the input buildProfile and user.
     * @param requester The Persistent that is the explicit cause within the system for this request.
     */
    @Deprecated
    public BuildRequest(BuildProfile buildProfile, User user,
            Persistent requester) {
        // The preflight flag can only be set after this() returns. Property defaults are therefore
        // evaluated while preflight is still false.
        this(buildProfile, user, RequestSourceEnum.PREFLIGHT, requester);
        this.preflight = true;
    }
    
    
    /**
     * Creates a non-orginating workflow request with the input workflow and buildLife and user.
     * @param buildLife Used to associate this request to a specific build life.
     * @param workflow The workflow this request will execute.
     * @param environment The server group the request will run in; may be null
     * @param user The user who requested this build request to occur.
     * @param requestSource Reason why this build request is being triggered.
     * @param requester The Persistent that is the explicit cause within the system for this request.
     */
    @Deprecated
    public BuildRequest(BuildLife buildLife, Workflow workflow, ServerGroup environment, 
                        User user, RequestSourceEnum requestSource, Persistent requester) {
        
        super();

        if (buildLife == null) {
            throw new NullPointerException("A build life must be specified");
        }
        if (workflow == null) {
            throw new NullPointerException("A workflow must be specified");
        }
        if (!workflow.isActive()) {
            throw new IllegalStateException("Cannot create request for an inactive workflow: " + workflow.getName());
        }
        if (!buildLife.getProfile().getProject().isActive()) {
            throw new IllegalStateException("Cannot create request for an inactive project: " + 
                    buildLife.getProfile().getProject().getName());
        }
        
        ServerSettingsFactory ssFactory = ServerSettingsFactory.getInstance();
        ServerSettings ss;
        try {
            ss = ssFactory.restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        // Archived build lives are rejected for non-originating workflows unless the server
        // settings allow it.
        if (!ss.isAllowWorkflowsOnArchivedBuilds() && buildLife.isArchived() && !workflow.isOriginating()) {
            throw new IllegalStateException("Cannot create request for an archived buildlife: " + buildLife.getId());
        }
               
        this.buildLife = buildLife;
        buildLifeHandle = new Handle(buildLife);
        
        this.workflow = workflow;
        this.workflowHandle = new Handle(workflow);

        // The environment may be null. This also marks the request dirty.
        this.setServerGroup(environment); 
        
        this.user = user;
        // With no user, the handle stays null instead of wrapping null.
        this.userHandle = (user == null) ? null : new Handle(user);
        
        this.requestSource = requestSource;
        this.requester = requester;
        this.requesterHandle = (requester == null) ? null : new Handle(requester);
        
        // buildLife was checked for null above, so this is true exactly when the workflow is
        // originating. An originating workflow run against an existing build life keeps the
        // properties it already has instead of getting workflow defaults.
        boolean unarchiving = workflow.isOriginating() && buildLife != null;
        if (!unarchiving) {
            initWorkflowPropertyDefaultValues(workflow);
        }
    }

    /**
     * Creates a operations workflow request with a workflow and environment and user.
     * @param workflow The workflow this request will execute.
     * @param environment The server group the request will run in; may be null
     * @param user The user who requested this build request to occur.
     * @param requestSource Reason why this build request is being triggered.
     * @param requester The Persistent that is the explicit cause within the system for this request.
     */
    @Deprecated
    public BuildRequest(Workflow workflow, ServerGroup environment, 
                        User user, RequestSourceEnum requestSource, Persistent requester) {
        super();

        if (workflow == null) {
            throw new NullPointerException("A workflow must be specified");
        }
        // Lifecycle-based projects must use the build life or build profile constructors. This one
        // is only for operations workflows.
        if (workflow.getProject().isLifeCycleBased()) {
            throw new IllegalStateException("Only able to create a request for a operations workflow. " +
                    "Use a different constructor.");
        }
        if (!workflow.isActive()) {
            throw new IllegalStateException("Cannot create request for an inactive workflow: " + workflow.getName());
        }
        if (!workflow.getProject().isActive()) {
            throw new IllegalStateException("Cannot create request for an inactive project: " +
                    workflow.getProject().getName());
        }
        
        this.workflow = workflow;
        this.workflowHandle = new Handle(workflow);

        this.setServerGroup(environment);
        
        this.user = user;
        this.userHandle = (user == null) ? null : new Handle(user);
        
        this.requestSource = requestSource;
        this.requester = requester;
        this.requesterHandle = (requester == null) ? null : new Handle(requester);
        
        initWorkflowPropertyDefaultValues(workflow);
    }
    
    
    /**
     * Initializes the property values of this workflow request
     * to those defined by the workflow.
     */
    protected void initWorkflowPropertyDefaultValues(Workflow workflow) {
        if (workflow != null) {
            // populate the properties with the default values
            for (WorkflowProperty property : workflow.getPropertyArray()) {
            	// Job-execution values are always evaluated now. Scripted values are evaluated
            	// only when they have a script. Everything else copies the workflow's default
            	// unchanged.
            	boolean runScript = property.isJobExecutionValue();
            	if (!runScript) {
            		runScript = property.isScriptedValue() && property.getValueScript() != null; 
            	}
                if (runScript) {
                    // Start from the default, so that value is still stored if the evaluation
                    // throws.
                    String value = property.getPropertyValue().getValue();
                    
                    DynamicWorkflowPropertyHelper helper = 
                        new DynamicWorkflowPropertyHelperFactory().create(property,
                                getProject(), getWorkflow(), getServerGroup(), getBuildLife());

                    LookupContext lookupContext = new LookupContext(getProject(), getWorkflow(), getBuildLife());
                    // The lookup context is bound only around the evaluation and unbound in
                    // finally. This keeps it from outliving the call when the helper throws.
                    LookupContext.bind(lookupContext);
                    try {
                        value = helper.determineValue();
                    }
                    catch (Exception e) {
                        // A failed evaluation does not stop construction. The error goes to this
                        // request's log buffer, which is sent on the next store.
                        logMessage("Error occurred evaluating property " 
                                + property.getName() + ": " + e.getMessage());
                    }
                    finally {
                        LookupContext.unbind();
                    }
                    
                    // store the evaluated value in place of the default
                    PropertyValue pv = property.getPropertyValue().withValue(value);
                    // The evaluated value replaces the workflow default for this request only.
                    this.setPropertyValue(property.getName(), pv);
                } else {
                	this.setPropertyValue(property.getName(), property.getPropertyValue());
                }
            }
        }
    }
    
    /**
     * Get the buildProfile association
     * @return The buildProfile
     */
    public BuildProfile getBuildProfile() {
        // The transient object is null after deserialization while the handle survives. It is
        // re-read from the handle on first access and cached.
        if (buildProfile == null) {
            if (buildProfileHandle != null) {
                buildProfile = (BuildProfile) buildProfileHandle.dereference();
            }
        }
        return buildProfile;
    }
    
    
    /** @return true if this request originated from a buildprofile execution */
    public boolean isOriginating() {
        // This depends only on the handle, so it works without loading the profile.
        return (buildProfileHandle != null);
    }
    
    
    /**
     * @return the project referenced in any of this build request's associations; may be null
     */
    public Project getProject() {
        // The build life is checked first, then the profile, then the workflow. The result is null
        // when none is set.
        Project result = null;
        if (getBuildLife() != null) {
            result = getBuildLife().getProfile().getProject();
        }
        else if (getBuildProfile() != null) {
            result = getBuildProfile().getProject();
        }
        else if (getWorkflow() != null) {
            result = getWorkflow().getProject();
        }
        return result;
    }
    
    /** @return the name of the project */
    public String getName() {
        // Throws NullPointerException when the request has no project association.
        return getProject().getName();
    }
    
    /**
     * Sets the buildLife.
     * @param buildLife The buildLife.
     */
    public void setBuildLife(BuildLife buildLife) {
        this.setDirty();
        this.buildLife = buildLife;
        this.buildLifeHandle = new Handle(buildLife);
    }

    /**
     * Checks if the buildLife value is set.
     * @return True if the buildLife value is set.
     */
    public boolean isBuildLifePresent() {
        return buildLifeHandle != null;
    }
    
    /**
     * Get the buildLife association
     * @return The buildLife
     */
    public BuildLife getBuildLife() {
        if (buildLife == null) {
            if (buildLifeHandle != null) {
                buildLife = (BuildLife) buildLifeHandle.dereference();
            }
        }
        return buildLife;
    }


    /**
     * Sets the workflow.
     * @param workflow The workflow.
     */
    public void setWorkflow(Workflow workflow) {
        this.setDirty();
        this.workflow = workflow;
        this.workflowHandle = new Handle(workflow);
    }



    /**
     * Get the workflow association
     * @return The workflow
     */
    public Workflow getWorkflow() {
        if (workflow == null) {
            if (workflowHandle != null) {
                workflow = (Workflow) workflowHandle.dereference();
            }
        }
        return workflow;
    }
    
    
    /**
     * A new request has not been stored, so there is no case to restore and null is returned.
     */
    public WorkflowCase getWorkflowCase() throws PersistenceException {
        WorkflowCase instance = null;
        
        if (!isNew()) {
            instance = WorkflowCaseFactory.getInstance().restoreForBuildRequest(this);
        }
        
        return instance;
    }
    
    
    /**
     * Sets the server group.
     * @param serverGroup The server group.
     */
    public void setServerGroup(ServerGroup serverGroup) {
        this.setDirty();
        this.serverGroup = serverGroup;
        this.serverGroupHandle = serverGroup == null ? null : new Handle(serverGroup);
    }



    /** @return The server group association */
    public ServerGroup getServerGroup() {
        if (serverGroup == null) {
            if (serverGroupHandle != null) {
                serverGroup = (ServerGroup) serverGroupHandle.dereference();
            }
        }
        return serverGroup;
    }
    


    /**
     * Get the user association
     * @return The user
     */
    public User getUser() {
        if (user == null) {
            if (userHandle != null) {
                user = (User) userHandle.dereference();
            }
        }
        return user;
    }
    
    
    /**
     * Sets the workspaceDate.
     * @param workspaceDate The workspaceDate.
     */   
    public void setWorkspaceDate(Date workspaceDate) {
        this.setDirty();
        // A copy is stored so that a caller changing its Date cannot change this request without
        // marking it dirty.
        this.workspaceDate = (Date) ((workspaceDate == null) ? null : workspaceDate.clone());
    }

    /**
     * Gets the workspaceDate
     * @return The workspaceDate
     */
    public Date getWorkspaceDate() {
        // A copy is returned for the same reason.
        return (Date) ((workspaceDate == null) ? null : workspaceDate.clone());
    }
    
    /**
     * This returns the workspace date, as a copy.
     */
    public Date getDate() {
        return getWorkspaceDate();
    }
       
    /**
     * Sets the quietPeriodDate.
     * @param quietPeriodDate The quietPeriodDate.
     */
    
    public void setQuietPeriodDate(Date quietPeriodDate) {
        this.setDirty();
        this.quietPeriodDate = (Date) ((quietPeriodDate == null) ? null : quietPeriodDate.clone());
    }

     /**
      * Gets the quietPeriodDate.
      * @return The quietPeriodDate.
      */
    public Date getQuietPeriodDate() {
        return (Date) ((quietPeriodDate == null) ? null : quietPeriodDate.clone());
    }
    
    /**
     * <p>Sets the startDate.
     * @param startDate The startDate.
     */
    
    public void setStartDate(Date startDate) {
        this.setDirty();
        this.startDate = (Date) ((startDate == null) ? null : startDate.clone());
    }

     /**
      * <p>Gets the startDate.
      * @return The startDate.
      */
    public Date getStartDate() {
        return (Date) ((startDate == null) ? null : startDate.clone());
    }

    
    /**
     * Gets the delayUntilDate property.
     * @return The date, if any.
     */
    public Date getDelayUntilDate() {
        return delayUntilDate == null ? null : (Date) delayUntilDate.clone();
    }


    /**
     * Sets the delayUntilDate property.
     * 
     * @param delayUntilDate The date to set; may be null.
     */
    public void setDelayUntilDate(Date delayUntilDate) {
        this.setDirty();
        this.delayUntilDate = delayUntilDate == null ? null : 
                                                       (Date) delayUntilDate.clone();
    }


    /**
     * @return the batch id
     */
    public Long getRequestBatchId() {
        return batchId;
    }


    /**
     * @param batchId The batch id to set.
     */
    public void setRequestBatchId(Long batchId) {
        // A null-safe comparison. The request is marked dirty only when the id really changes.
        if (batchId == null ? this.batchId != null : !batchId.equals(this.batchId)) {
            this.setDirty();
            this.batchId = batchId;
        }
    }
    
    /**
     * @param isForced Flag indicating that this request has been forced to execute.
     */
    public void setForcedFlag(boolean isForced) {
        this.setDirty();
        this.isForced = isForced;
    }
    
    /**
     * Gets forced Flag indicating that this request has been forced to execute. 
     * @return Flag indicating that this request has been forced to execute. 
     */
    public boolean isForced() {
        return this.isForced;
    }

    /**
     * Sets that a dependency change causes promotion of this workflow request.
     */
    public void setDependencyChangeFlag() {
        // Only switches the flag on. It never clears a flag that is already set.
        if (!isDependencyChange()) {
            this.setDirty();
            this.setDependencyChangeFlag(true);
        }
    }

    
    /**
     * Sets if a dependency change causes promotion of this workflow request.
     * @param dependencyChange If a depedency change caused promotion of this request.
     */
    public void setDependencyChangeFlag(boolean dependencyChange) {
        if (this.dependencyChange != dependencyChange) {
            this.setDirty();
            this.dependencyChange = dependencyChange;
        }
    }

    
    /**
     * Gets the dependencyChangeFlag.
     * @return If a dependency change has triggered creation a new workflow span.
     */
    public boolean isDependencyChange() {
        return dependencyChange;
    }

    
    /**
     * Sets the flag on if this request is the cause of source change during promotion.
     * @param sourceChange The sourceChange flag.
     */
    public void setSourceChangeFlag(boolean sourceChange) {
        if (this.sourceChange != sourceChange) {
            this.setDirty();
            this.sourceChange = sourceChange;
        }
    }

    /**
     * Gets the flag that indicates if this request is the cause of a
     * source change during promotion.
     * @return If this request triggered new source for promoted requests.
     */
    public boolean isSourceChange() {
        return sourceChange;
    }
    
    
    /**
     * Setting the current status again does nothing: no event is queued and the request is not
     * marked dirty. An originating request that already has a build life may only move to
     * BUILD_LIFE_CREATED or RESTARTING. Any other status is logged as a warning and ignored rather
     * than thrown. Only FAILED and BUILD_LIFE_NOT_NEEDED queue an event, which postStore sends.
     * Any other change clears a queued event, so only the status in force at the next store can
     * produce one.
     */
    public void setStatus(BuildRequestStatusEnum status) {
        if (ObjectUtil.isEqual(this.status, status)) {
            return;
        }

        BuildLife buildLife = getBuildLife();
        
        if (isOriginating()
                && (buildLife != null)
                && (status != BuildRequestStatusEnum.BUILD_LIFE_CREATED)
                && (status != BuildRequestStatusEnum.RESTARTING)) {
            log.warn(String.format("Invalid status \"%s\": originating request with buildlife must have "
                        + "\"%s\" or \"%s\" status; request ID=%d, buildlife ID=%d, current status=\"%s\"",
                        status,
                        BuildRequestStatusEnum.BUILD_LIFE_CREATED,
                        BuildRequestStatusEnum.RESTARTING,
                        this.getId(),
                        buildLife.getId(),
                        this.status));
            if (log.isDebugEnabled()) {
                log.debug("(Stack trace from previous warning)", new Exception());
            }
            return;
        }
        
        if(status == BuildRequestStatusEnum.FAILED){
        	statusEvent = new BuildRequestFailedEvent(this);
        }
        else if(status == BuildRequestStatusEnum.BUILD_LIFE_NOT_NEEDED){
        	statusEvent = new BuildRequestBuildNotNeededEvent(this);
        }
        else {
        	statusEvent = null;
        }

        this.setDirty();
        this.status = status;
    }



    public BuildRequestStatusEnum getStatus() {
        return status;
    }


    /**
     * @return The jobTrace if there is one
     */
    public JobTrace getJobTrace() {
        // An unsaved request has no id, so it has no job trace and null is returned without a
        // lookup.
        JobTrace result = null;
        try {
            if (this.getId() != null) {
                result = VanillaJobTraceFactory.getInstance().restoreForRequester(this);
            }
            return result;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    
    /**
     * @param requester Sets the persistent causing the request; only allowed while new
     */
    public void setRequester(Persistent requester) {
        // The requester is fixed once the request has been stored. Changing it later throws.
        if (isNew()) {
            this.requester = requester;
            this.requesterHandle = new Handle(requester);
        }
        else {
            throw new IllegalStateException("Requester can not be changed");
        }
    }


    /**
     * @return the persistent that caused this request be created.
     */
    public Persistent getRequester() {
        if (requester == null && requesterHandle != null) {
            requester = requesterHandle.dereference();
        }
        return requester;
    }


    /**
     * @return The name of the requester, may be null if no requester found
     */
    public String getRequesterName() {
        String name = null;
        Persistent requester = getRequester();
        if (requester != null) {
            name = requester.getName();
        }

        return name;
    }


    /**
     * @return The reason for this run.
     */
    public RequestSourceEnum getRequestSource() {
        return requestSource;
    }


    /**
     * Adds a depending buildlife to this workflow request.
     * Note: only added to the in memory copy.
     * @param depBuildLife
     */
    @SuppressWarnings("unchecked")
    public void addDependencyBuildLife(CodestationCompatableBuildLife depBuildLife) {
        // Duplicates, as judged by equals, are ignored.
        if (!depBuildLifeList.contains(depBuildLife)) {
            depBuildLifeList.add(depBuildLife);
        }
    }
    

    /**
     * Gets the dependency buildlifes for this workflow request.
     * @return The array of dependency buildlifes.
     */
    public CodestationCompatableBuildLife[] getDependencyBuildLifeArray() {
        // The result is a copy, so changing the array does not touch the list.
        CodestationCompatableBuildLife[] result = 
            new CodestationCompatableBuildLife[depBuildLifeList.size()];
        depBuildLifeList.toArray(result);
        return result;
    }


    /**
     * Lazy load properties if neccessary
     * Create properties if new
     */
    @SuppressWarnings("unchecked")
    protected void initProperties() {
        // A new request starts with an empty persistent map. A stored request has its properties
        // restored by the factory on first use, and callers read name2property directly after this
        // call.
        if (name2property == null) {
            if (isNew()) {
                name2property = new PersistentHashMap<>();
            }
            else {
                try {
                    BuildRequestFactory.getInstance().lazyRestorePropertiesForBuildRequest(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * set property by name and PropertyValue
     */
    @SuppressWarnings("unchecked")
    public void setPropertyValue(String name, PropertyValue value) {
        // Property names must contain non-whitespace characters.
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }
        
        // Besides reading the old value, this call loads or creates the property map.
        // getPropertyMap below returns the field without initialising it, so this call must come
        // first.
        PropertyValue oldValue = getPropertyValue(name);
        // A null value, or one whose value is null, removes the entry. A CascadablePropertyValue
        // is stored as given. A plain value is copied into a cascadable one that cascades if the
        // server setting says so, the new value is cascaded, or the old one was. A property that
        // once cascaded therefore stays cascaded when it is overwritten with a plain value.
        if (!ObjectUtil.isEqual(value, oldValue)) {
            setDirty();
            if (value == null || value.getValue() == null) {
                getPropertyMap().remove(name);
            }
            else if (value instanceof CascadablePropertyValue) {
                getPropertyMap().put(name, (CascadablePropertyValue) value);
            }
            else {
                boolean oldCascade = oldValue != null && oldValue.isCascaded();
                CascadablePropertyValue copiedValue = 
                    new CascadablePropertyValue(value.getValue(), value.isSecure(),
                             isCascadingProperties() || value.isCascaded() || oldCascade);
                getPropertyMap().put(name, copiedValue);
            }
        }
        else if (value != null && value.isCascaded() && !oldValue.isCascaded()) {
            setDirty();
            if (value.getValue() == null) {
                getPropertyMap().remove(name);
            }
            else {
                getPropertyMap().put(name, (CascadablePropertyValue) value);
            }
        }
    }
    
    protected Map<String, CascadablePropertyValue> getPropertyMap() {
        return name2property;
    }
    

    /**
     * Removes the property by name
     */
    public void removePropertyValue(String name) {
        // A null value removes the entry through the general setter.
        setPropertyValue(name, (PropertyValue) null);
    }


    /**
     * Sets a property by name, value and secure flag
     */
    public void setPropertyValue(String name, String value, boolean secure) {
        setPropertyValue(name, new PropertyValue(value, secure));
    }


    /**
     * Gets the property value by name, or null if there is none
     */
    public PropertyValue getPropertyValue(String name) {
        initProperties();
        
        PropertyValue result = (PropertyValue) name2property.get(name);
        
        return result;
    }
    
    /**
     * Gets the plain value of a property by name, or null
     */
    @Deprecated
    public String getProperty(String name) {
        String result = null;
        
        initProperties();
        
        PropertyValue propValue = (PropertyValue) name2property.get(name);
        if (propValue != null) {
            result = propValue.getValue();
        }
        
        return result;
    }

    /**
     * Set property by name/value
     */
    @Deprecated
    public void setProperty(String name, String value) {
        setPropertyValue(name, value, false);
    }


    /**
     * Gets the sorted names of all the properties.
     */
    @SuppressWarnings("unchecked")
    public String[] getPropertyNames() {
        String[] result = null;
        
        initProperties();
        
        Set<String> keySet = name2property.keySet();
        result = new String[keySet.size()];
        keySet.toArray(result);
        // Names are returned in sorted order as a new array, so callers may modify it.
        Arrays.sort(result);

        return result;
    }

    
    /**
     * Check if property value exists
     */
    public boolean hasPropertyValue(String name) {
        return getPropertyValue(name) != null;
    }

    
    
    /*
     * @see com.torrotix.anthill3.domain.persistent.LifecycleDelete#delete()
     */
    public void delete() {
        try {
            // The write check applies whenever the request has a workflow, loading it if needed.
            if (!Authority.getInstance().hasPermission(getProject(), 
                        "write") && getWorkflow() != null) {
                throw new UnableToDeleteException("Can not delete request: "
                        + "User not authorized to alter project " 
                        + getProject().getName());
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e); 
        }

        // A request still delayed into the future is withdrawn through the build service.
        // Otherwise, with a loaded workflow, deleting requires the DELETE_RUNTIME_HISTORY
        // permission.
        if (getDelayUntilDate() != null 
                && getDelayUntilDate().after(new Date())) {
            BuildService.getInstance().abortBuildRequest(this);
        }
        else if (workflow != null) {
            SystemFunction.assertPermission(SystemFunction.DELETE_RUNTIME_HISTORY);
        }
        
        // The job trace is deleted before the request itself is deleted.
        if (getJobTrace() != null) {
            this.getJobTrace().delete();
        }
        
        super.delete();
    }
    
    
    /*
     * @see com.torrotix.anthill3.domain.persistent.LifecycleDelete#preDelete()
     */
    public void preDelete() {
    }

    /*
     * @see com.torrotix.anthill3.domain.persistent.LifecycleDelete#postDelete()
     */
    public void postDelete() {
        // Delete BuildRequest log directory and files
        String logDirBasePath = LogNamingHelper.getInstance().getLogDirPath();
        if (logDirBasePath != null) {
            File logDir = new File(logDirBasePath, LogNamingHelper.getInstance().getRequestDir(this)); 
            // The directory is removed only when main.log was its only content. Any other file
            // keeps it in place.
            if (logDir.exists()) {
                FileUtils.deleteFile(new File(logDir, "main.log"));
                if (logDir.list().length == 0) {
                    FileUtils.deleteFile(logDir);
                }
            }
        }
    }


    /*
     * @see LifecycleStore#preStore()
     */
    public void preStore() {
    }

    
    /*
     * @see LifecycleStore#postStore()
     */
    public void postStore() {
        
        // clean up build life if created
        buildLife = null;
        
        if(statusEvent != null) {
			// A queued status event is sent once per store and then cleared.
			EventService.getInstance().sendEvent(statusEvent);
			statusEvent = null;
		}
        
        // send the collected log messages as a distributed event
        synchronized (additionalLog) {
            // The buffer is replaced in finally even when sending fails, so messages that could
            // not be sent are dropped, not retried.
            if (additionalLog.length() > 0) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("event_type_name", "DistributedEvent");
                    json.put("distributedEventType", BuildRequest.DISTRIBUTED_EVENT_TYPE_LOG);
                    // The event carries the request id and all messages collected since the last
                    // store as one text block.
                    json.put(BuildRequest.DISTRIBUTED_EVENT_ID_NAME, this.getId());
                    json.put(BuildRequest.DISTRIBUTED_EVENT_MSG_NAME, additionalLog.toString());
                    
                    Event event = new Event(json);
                    
                    com.torrotix.commons.services.event.EventService eventService = 
                        DistributedEventServiceFactory.getEventService();
                    
                    eventService.sendEvent(event);
                }
                catch (Exception e) {
                    log.error("Unable to send event for BuildRequest logging.");
                }
                finally {
                    // A new buffer is assigned inside the block, so later appends lock the new
                    // builder.
                    additionalLog = new StringBuilder();
                }
            }
        }
    }


    /*
     * @see LifecycleRestore#postRestore()
     */
    public void postRestore() {
    }


    /*
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder s = new StringBuilder("BuildRequest [");
        s.append("\n  id                : ").append(getId() != null ? getId().toString() : "null");
        s.append("\n  context-id        : ").append(String.valueOf(batchId));
        s.append("\n  profile-id        : ").append(buildProfileHandle != null ? buildProfileHandle.getId().toString() : "null");
        s.append("\n  user-id           : ").append(userHandle != null ? userHandle.getId().toString() : "null");
        s.append("\n  requester-class   : ").append(requesterHandle != null ? requesterHandle.getTargetClass().getName() : "null");
        s.append("\n  requester-id      : ").append(requesterHandle != null ? String.valueOf(requesterHandle.getId()) : "null");
        s.append("\n  delay-until-date  : ").append(getDelayUntilDate());
        s.append("\n  workspace-date    : ").append(getWorkspaceDate());
        s.append("\n  quiet-period-date : ").append(getQuietPeriodDate());
        s.append("\n  start-date        : ").append(getStartDate());
        s.append("\n  is-forced         : ").append(isForced);
        s.append("\n  status            : ").append(status);
        s.append("\n  preflight         : ").append(preflight);
        s.append("\n]");
        
        return s.toString();
    }


    /**
     * Adds a message to the log of this request
     * @param message the String to add to the log file
     */
    @SuppressWarnings("javadoc")
    public void logMessage(String message) {
        // Blank messages are ignored. Each entry is a timestamp in logFormat, then ": ", then the
        // message ending in exactly one added newline if it had none.
        if (StringUtils.isNotBlank(message)) {
            if (!message.endsWith("\n")) {
                message += "\n";
            }
            
            String stamp;
            synchronized (logFormat) {
                stamp = logFormat.format(new Date());
            }
            synchronized (additionalLog) {
                additionalLog.append(stamp).append(": ").append(message);
            }
        }
    }


    /**
     * @return the preflight
     */
    public boolean isPreflight() {
        return this.preflight;
    }


    /**
     * @return the priority
     */
    public WorkflowPriorityEnum getPriority() {
        return priority;
    }


    /**
     * @param priority the priority to set
     */
    public void setPriority(WorkflowPriorityEnum priority) {
        // The request is marked dirty only when the priority actually changes.
        if (!ObjectUtils.equals(this.priority, priority)) {
            this.setDirty();
            this.priority = priority;
        }
    }


    /**
     * Evaluate the priority of this request using the workflow's priority script
     */
    public void evaluatePriority() {
        // The workflow's priority script is given this request to decide its priority.
        setPriority(getWorkflow().getWorkflowPriorityScript().evaluatePriority(this));
    }
    
    
    protected boolean isCascadingProperties() {
        try {
            return ServerSettingsFactory.getInstance().restore()
            .isCascadingPropertiesToDependencies();
        }
        catch (Exception e) {
            // If the settings cannot be read, properties are treated as cascading.
            log.warn("Unable to read ServerSettings to determine if properties" +
            		" should be passed to dependencies. Assuming the default setting of passing them.");
            // This matches the behaviour the warning above announces.
            return true;
        }
    }


	/**
	 * Both the MERGED status and the merged request id property are needed.
	 */
	public boolean isMergedIntoAnotherRequest() {
	    return BuildRequestStatusEnum.MERGED.equals(this.getStatus()) 
	                && this.hasPropertyValue(PROP_MERGED_BUILD_REQUEST_ID);
    }
	
	
	public Long getMergedRequestId() {
	    Long mergedRequestId = null;

	    PropertyValue mergedRequestIdValue = this.getPropertyValue(PROP_MERGED_BUILD_REQUEST_ID);
	    if (mergedRequestIdValue != null) {
	        // Throws NumberFormatException if the stored value is not a whole number. The result
	        // is null when the property is absent.
	        mergedRequestId = Long.valueOf(mergedRequestIdValue.getValue());
	    }
	    
	    return mergedRequestId;
	}

}
