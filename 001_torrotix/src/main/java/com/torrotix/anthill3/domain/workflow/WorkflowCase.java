package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTrace;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.paths.LogPathHelper;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.util.Duration;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class WorkflowCase extends AbstractPersistent 
        implements LifecycleDelete, 
                LifecycleStoreRestore,
                LockAcquirer {
    
    private static final long serialVersionUID = -6262477115708003357L;

    private static final Logger log = Logger.getLogger(WorkflowCase.class);
    

    /**
     * The instantiating workflow
     */
    private Workflow workflow = null;
    protected Handle workflowHandle = null;

    /**
     * The build life
     */
    protected Handle buildLifeHandle = null;

    /**
     * The environment
     */
    private transient ServerGroup serverGroup = null;
    protected Handle serverGroupHandle = null;

    /**
     * The originating build request
     */
    private transient BuildRequest request = null;
    protected Handle requestHandle = null;
      
    /**
     * The relevant data for the run
     */
    private PRelevantData relevantData = null;
    
    /**
     * The list of job traces composing this run
     */
    private List<WorkflowDefinitionJobTrace> jobTraceList;
    
    /**
     * The start date of the case.
     */
    protected Date startDate;
    
    /**
     * The end date of the case.
     */
    protected Date endDate;
    
    /**
     * The status of the workflow...how its jobs were managed
     */
    protected WorkflowStatusEnum status;
    
    /**
     * Whether the workflow should be considered to have warned.
     */
    private boolean warned;

    /**
     * Whether the workflow should be considered to have used a preflight request.
     */
    protected boolean preflight;
    
    /**
     * The priority of this workflow.
     */
    protected WorkflowPriorityEnum priority = WorkflowPriorityEnum.NORMAL;

    /**
     * This is a transient list used for post deletion events.
     */
    private transient List<LifecycleDelete> postDeleteList = new ArrayList<LifecycleDelete>();
    
    /**
     * Constructor
     */
    protected WorkflowCase() {
        super();
    }
    
    /**
     * Constructor
     */
    protected WorkflowCase(boolean isNew) {
        super();
        setNew(isNew);
    }
        
    /**
     * Constructor
     */
    public WorkflowCase(BuildRequest request, Workflow workflow, BuildLife buildLife, PRelevantData relevantData) {
        super();
        
        setNew();
        
        this.request = request;
        this.workflow = workflow;
        this.relevantData = relevantData;
        
        if (workflow.containsServerGroup(request.getServerGroup())) {
            setServerGroup(request.getServerGroup());
        }
        else {
            throw new IllegalArgumentException("Request environment '"
                    + request.getServerGroup().getName()
                    + "' does not match environments allowed by the workflow '"
                    + workflow.getName() + "'.");
        }
        
        this.workflowHandle = Handle.valueOf(workflow);
        this.requestHandle = Handle.valueOf(request);
        this.buildLifeHandle = Handle.valueOf(buildLife);
        this.priority = request.getPriority();
        this.preflight = request.isPreflight();
    }
    
    // Describes the project, workflow and case with their ids for debugging output
    public String getProjectAndWorkflowName() {
        Workflow workflow = getWorkflow();
        String workflowName = workflow != null ? workflow.getName() : "[Unknown workflow]";
        Long workflowId = workflow != null ? workflow.getId() : null;
        String workflowIdStr = workflowId != null ? " (id=" + workflowId + ")" : "";

        Project project = getProject();
        String projectName = project != null ? project.getName() : "[Unknown project]";
        Long projectId = project != null ? project.getId() : null;
        String projectIdStr = projectId != null ? " (id=" + projectId + ")" : "";

        Long workflowCaseId = getId();
        String workflowCaseIdStr = workflowCaseId != null ? " (caseId=" + workflowCaseId + ")" : "";

        return projectName + projectIdStr + " - "
            + workflowName + workflowIdStr + workflowCaseIdStr;
    }

    /**
     * Gets the workflow name.
     * 
     * @return the workflow name 
     */
    @Override
    public String getName() {
        String name = null;
        if (getWorkflow() != null) {
            name = getWorkflow().getName();
        }    
        
        return name;
    }

    /**
     * Gets the instantiating workflow.
     * 
     * @return the workflow
     */
    public Workflow getWorkflow() {
        if (workflow == null && workflowHandle != null) {
            workflow = (Workflow) workflowHandle.dereference();
        }
        return workflow;
    }
    
    /**
     * Sets the workflow.
     * 
     * @param workflow the workflow
     */
    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }
    
    Project project = null;
    
    public Project getProject() {
        if (getWorkflow() != null) {
            project = getWorkflow().getProject();
        }    
        
        return project;
    }
    
    public Handle getProjectHandle() {
        Handle projectHandle = null;

        Workflow workflow = getWorkflow();
        if (workflow != null) {
            projectHandle = workflow.getProjectHandle();
        }

        return projectHandle;
    }
    
    /**
     * Gets the buildlife associated with this workflow case. 
     * 
     * @return the buildLife
     */
    public BuildLife getBuildLife() {
        BuildLife buildLife = null;
        if (buildLifeHandle != null) {
            buildLife = (BuildLife) buildLifeHandle.dereference();
        }
        
        return buildLife;
    }
    
    /**
     * Sets the buildlife associated with this workflow case. 
     * 
     * @param buildLife the buildLife to set
     */
    protected void setBuildLife(BuildLife buildLife) {
        this.buildLifeHandle = Handle.valueOf(buildLife);
    }
    
    /**
     * Gets the id of the associated buildlife. 
     * 
     * @return the buildLife id
     */
    public Long getBuildLifeId() {
        return this.buildLifeHandle == null ? null : buildLifeHandle.getId();
    }
    
    /**
     * Gets the object the contains the data captured during a run. 
     * 
     * @return the relevant data 
     */
    public synchronized PRelevantData getRelevantData() {
        return relevantData;
    }
    
    protected synchronized void setRelevantData(PRelevantData data) {
        relevantData = data;
    }
    
    protected synchronized void loadJobTraceList() {
        if (jobTraceList == null) {
            jobTraceList = new LinkedList<WorkflowDefinitionJobTrace>();
            if (buildLifeHandle != null) {
                try {
                    BuildLifeJobTrace[] array = BuildLifeJobTraceFactory.getInstance().restoreAllForWorkflowCase(this);
                    for (BuildLifeJobTrace element : array) {
                        jobTraceList.add(element);
                    }
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
            else {
                try {
                    OperationsJobTrace[] array = OperationsJobTraceFactory.getInstance().restoreAllForWorkflowCase(this);
                    for (OperationsJobTrace element : array) {
                        jobTraceList.add(element);
                    }
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
            
        }
    }
    
    /**
     * Gets the list of job traces that composed this flow.
     * 
     * @return the steps 
     */
    public JobTrace[] getJobTraceArray() {
        synchronized (this) {
            loadJobTraceList();
            JobTrace[] result = new JobTrace[jobTraceList.size()];
            this.jobTraceList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets the list of job traces that were a part of this workflow case.
     * 
     * @return the job traces
     */
    public List<JobTrace> getJobTraceList() {
        synchronized (this) {
            loadJobTraceList();
            return new ArrayList<JobTrace>(jobTraceList);
        }
    }
    
    /**
     * Checks if any of the job traces were successful (including SUCCESS_WARN).
     * 
     * @return true if any of the job traces were successful
     */
    public boolean hadJobSuccess() {
        for (JobTrace jobTrace : getJobTraceList()) {
            if (JobStatusEnum.SUCCESS.equals(jobTrace.getStatus())
                || JobStatusEnum.SUCCESS_WARN.equals(jobTrace.getStatus())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks if any of the job traces had a warning.
     * 
     * @return true if any of the job traces had a warning
     */
    public boolean hadJobWarned() {
        for (JobTrace jobTrace : getJobTraceList()) {
            if (JobStatusEnum.SUCCESS_WARN.equals(jobTrace.getStatus())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks if any of the job traces failed.
     * 
     * @return true if any of the job traces failed
     */
    public boolean hadJobFailed() {
        for (JobTrace jobTrace : getJobTraceList()) {
            if (JobStatusEnum.FAILED.equals(jobTrace.getStatus())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks if any of the job traces are aborted or timed out.
     * 
     * @return true if any of the job traces are aborted or timed out
     */
    public boolean hadJobAbortedOrTimedOut() {
        for (JobTrace jobTrace : getJobTraceList()) {
            if (JobStatusEnum.ABORTED.equals(jobTrace.getStatus())
                || JobStatusEnum.TIMED_OUT.equals(jobTrace.getStatus())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Gets the materialized reference array.
     * 
     * @return the materialized reference array
     */
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        helper.addIfNotNull(workflow);
        
        return helper.getArray();
    }
    
    /**
     * Gets the start date for the run.
     * 
     * @return the startDate 
     */
    public Date getStartDate() {
        return startDate == null ? null : (Date)startDate.clone();
    }
    
    /**
     * Sets the start date for the run.
     * 
     * @param startDate the startDate to set
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate == null ? null : (Date)startDate.clone();
        setDirty();
    }
    
    /**
     * Gets the end date for the run.
     * 
     * @return the endDate 
     */
    public Date getEndDate() {
        return endDate == null ? null : (Date)endDate.clone();
    }
    
    /**
     * Sets the end date for the run.
     * 
     * @param endDate the endDate to set 
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate == null ? null : (Date)endDate.clone();
        setDirty();
    }
    
    /**
     * Returns the duration of the case based on the end and start date.
     * @return the duration
     */
    public Duration getDuration() {
        Duration duration = null;
        if (getStartDate() != null) {
            duration = new Duration(getStartDate(), getEndDate());
        }
        return duration;
    }
    
    /**
     * Gets the run status.
     * 
     * @return the status 
     */
    public WorkflowStatusEnum getStatus() {
        return status;
    }
    
    /**
     * Helper method to check if the workflow is considered complete.
     * @return true if there is a non-null status that is done.
     */
    public boolean isComplete() {
        return this.status != null && this.status.isDone();
    }
    
    /**
     * Helper method to check if the workflow was aborted.
     * @return true if the workflow was aborted.
     */
    public boolean isAborted() {
        return WorkflowStatusEnum.ABORTED.equals(status);
    }
    
    /**
     * Helper method to check if the workflow was suspended.
     * @return true if the workflow was suspended.
     */
    public boolean isSuspended() {
        return WorkflowStatusEnum.SUSPENDED.equals(status);
    }
    
    /**
     * Sets the run status.
     * 
     * @param status the status to set 
     */
    public void setStatus(WorkflowStatusEnum status) {
        setDirty();
        if (warned && WorkflowStatusEnum.COMPLETE.equals(status)) {
            this.status = WorkflowStatusEnum.COMPLETE_WARN;
        }
        else {
            this.status = status;
        }
    }
    
    /**
     * Marks the workflow as warned.
     */
    public void markWarn() {
        markWarn(true);
    }
    
    /**
     * Marks the workflow as warned.
     */
    public void markWarn(boolean warn) {
        setDirty();
        this.warned = warn;
    }
    
    /**
     * Sets the environment.
     * 
     * @param serverGroup the environment 
     */
    public void setServerGroup(ServerGroup serverGroup) {
        setDirty();
        this.serverGroup = serverGroup;
        if (serverGroup != null) {
            this.serverGroupHandle = new Handle(serverGroup);
        }
    }
    
    /**
     * Gets the environment.
     * 
     * @return the environment 
     */
    public ServerGroup getServerGroup() {
        if (serverGroup == null && serverGroupHandle != null) {
            serverGroup = (ServerGroup) serverGroupHandle.dereference();
        }
        return serverGroup;
    }
    
    /**
     * Sets the originating build request.
     * 
     * @param request the request to set  
     */
    public void setRequest(BuildRequest request) {
        
        if (request == null && this.requestHandle != null) {
            setDirty();
            this.request = null;
            this.requestHandle = null;
        }
        else if (!new Handle(request).equals(this.requestHandle)) {
            setDirty();
            this.request = request;
            this.requestHandle = new Handle(this.request);
        }
        
        if (request != null) {
            setPreflight(request.isPreflight());
        }
    }
    
    /**
     * Gets the originating build request.
     * 
     * @return the request
     */
    public BuildRequest getRequest() {
        if (request == null && requestHandle != null) {
            request = (BuildRequest) requestHandle.dereference();
        }
        
        return request;
    }
    
    /**
     * Gets the request handle.
     * 
     * @return the request handle
     */
    public Handle getRequestHandle() {
        return requestHandle;
    }

    /**
     * Cleanup
     */
    @Override
    public void delete() {
        
        Project project = getProject();
        try {
            if ((project != null) && (!Authority.getInstance().hasPermission(project, "write"))
                    && (getRequest() == null || !getRequest().isPreflight())) {
                throw new UnableToDeleteException("Can not delete workflow: User not authorized to alter project " +
                    project.getName());
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        WorkflowStatusEnum status = getStatus();
        // The status can be null
        if (status != null && !status.isDone()) {
            throw new UnableToDeleteException("Can not delete workflow: Workflow is not done, status is " + status.getName());
        }
        
        // Preflight requests skip the runtime history permission check
        if (getRequest() == null || !getRequest().isPreflight()) {
            SystemFunction.assertPermission(SystemFunction.DELETE_RUNTIME_HISTORY);
        }

        super.delete();
        
        if (getRequest() != null) {
            getRequest().delete();
        }
    }
    

    public void preDelete() {
        postDeleteList = new ArrayList<LifecycleDelete>();

        for (JobTrace element : getJobTraceArray()) {
            postDeleteList.add(element);
        }
        
        if (getRequest() != null) {
            postDeleteList.add(getRequest());
        }
    }
    
    public void postDelete() {
        VarService vs = VarService.getInstance();
        LogPathHelper logPathHelper = LogPathHelper.getInstance();
        String baseLogPathScript = logPathHelper.getWorkflowCaseLogDirPath(this);
        String logPathStr = vs.resolve(baseLogPathScript);
        File logPath = new File(logPathStr);

        if (logPath.exists()) {
            FileUtils.deleteFile(logPath);
        }

        for (LifecycleDelete child : postDeleteList) {
            child.postDelete();
        }
    }
    
    public void preStore() {}

    public void postStore() {
        request = null;
        jobTraceList = null;
    }
    
    public void postRestore() {}
    
    /**
     * Verifies that the user can at least execute against the instantiating workflow.
     */
    public void assertAbortOrSuspendPermission() {
        Authority.getInstance().assertPermission(workflowHandle, "execute");
    }
    
    /**
     * Checks to see if the user can at least execute against the instantiating workflow.
     */
    public boolean getAbortOrSuspendPermission() {
        boolean hasPermission = false;
        try {
            hasPermission = Authority.getInstance().hasPermission(workflowHandle, "execute");
        }
        catch (Exception e) {}
        return hasPermission;
    }
    
    /**
     * Verifies that the user can at least execute against the instantiating workflow
     * and has the {@link SystemFunction#PRIORITIZE_WORKFLOW} permission.
     */
    public void assertPrioritizationPermission() {
        Authority.getInstance().assertPermission(workflowHandle, "execute");
        SystemFunction.assertPermission(SystemFunction.PRIORITIZE_WORKFLOW);
    }
    
    /**
     * Checks to see if the user can at least execute against the instantiating workflow
     * and has the {@link SystemFunction#PRIORITIZE_WORKFLOW} permission.
     */
    public boolean getPrioritizationPermission() {
        boolean hasPermission = false;
        try {
            hasPermission = Authority.getInstance().hasPermission(workflowHandle, "execute")
                        && SystemFunction.hasPermission(SystemFunction.PRIORITIZE_WORKFLOW);
        }
        catch (Exception e) {}
        return hasPermission;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.commons.locking.LockAcquirer#getAcquirePriority()
     */
    public int getAcquirePriority() {
        int priority = getPriority() == null ? WorkflowPriorityEnum.NORMAL.getId() : getPriority().getId();
        UnitOfWork uow = null;
        try {
            if (!UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.create(UserFactory.getSystemUser());
            }
            priority = WorkflowCaseFactory.getInstance().restore(getId()).getPriority().getId();
        }
        catch (Exception e) {
            log.error("Unable to restore workflow instance to retrieve lock acquisition priority: " + e.toString());
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
        return priority;
    }
    
    /**
     * {@inheritDoc}
     */
    public void logAcquisition(long requestCreation, long requestCompletion, int evaluationAttempts) {
        if (log.isDebugEnabled()) {
            LoggingContext logContext = LoggingContext.open(this);
            try { 
                log.debug(
                    "Lock request completed. " + 
                    "Start: " + new Date(requestCreation) + 
                    ", End: " + new Date(requestCompletion) + 
                    ", Duration: " + (requestCompletion - requestCreation) + " ms." + 
                    ", Attempts: " + evaluationAttempts
                );
            }
            finally {
                logContext.close();
            }
        }
    }
    
    /**
     * Gets the priority for this workflow
     * 
     * @return the priority of the workflow
     */
    public WorkflowPriorityEnum getPriority() {
        return priority;
    }
    
    /**
     * Sets the priority for this workflow
     * 
     * @param priority the priority to set
     */
    public void setPriority(WorkflowPriorityEnum priority) {
        if (!ObjectUtils.equals(this.priority, priority)) {
            setDirty();
            this.priority = priority;
        }
    }
    
    /**
     * Determines if a <code>WorkflowCase</code> is restartable.
     * 
     * @return true if the <code>WorkflowCase</code> is restartable, false otherwise.
     * @see BuildService#isWorkflowRestartable(BuildRequest)
     */
    public boolean isRestartable() {
        return isComplete() && BuildService.getInstance().isWorkflowRestartable(getRequest());
    }
    
    /**
     * @return the preflight
     */
    public boolean isPreflight() {
        return preflight;
    }

    /**
     * @param preflight the preflight to set
     */
    public void setPreflight(boolean preflight) {
        if (this.preflight != preflight) {
            setDirty();
        }
        this.preflight = preflight;
    }

}
