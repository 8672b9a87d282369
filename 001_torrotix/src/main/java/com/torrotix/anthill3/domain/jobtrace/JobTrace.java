package com.torrotix.anthill3.domain.jobtrace;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.paths.LogPathHelper;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.paths.ReportDataPathHelper;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.anthill3.step.Step;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.util.Duration;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentList;
import com.torrotix.persistence.collections.PersistentMap;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Abstract class for job traces.
 */
public abstract class JobTrace
    extends AbstractPersistent
    implements LifecycleDelete, LockAcquirer {

    private static final long serialVersionUID = -521665629925775737L;

    /**
     * Logger.
     */
    private static final Logger log = Logger.getLogger(JobTrace.class);

    /**
     * The build profile associated with this job.
     * This is nullable also, as some jobs aren't associated with
     * profiles.
     */
    private transient BuildProfile buildProfile = null;
    /**
     * Handle behind the transient buildProfile; getBuildProfile() loads and caches the profile
     * from it.
     */
    protected Handle buildProfileHandle = null;

    /**
     * The start and end-dates.
     */
    Date startDate = null;
    Date endDate = null;

    /**
     * The status.
     */
    JobStatusEnum status = null;

    /**
     * The array of Job Step Traces
     */
    protected PersistentList<StepTrace> stepList = null;

    /**
     * Map of property name to value.
     */
    protected PersistentMap<String, String> name2property = null;

    /**
     * Agent information
     */
    private Agent agent = null;
    protected Handle agentHandle = null;

    /**
     * The descriptive name of this job.
     */
    protected String name = null;

    /**
     * The priority this job trace uses
     */
    protected WorkflowPriorityEnum  priority = WorkflowPriorityEnum.NORMAL;

    /**
     * Both looked up lazily on first use; the setters let another instance be supplied before
     * that.
     */
    private ServiceRegistry serviceRegistry;
    private FileServiceClientFactory fileServiceClientFactory;


    /**
     * Constructor.
     * This is just to make this persistable.
     * @param isNew whether this is a new object
     */
    public JobTrace(boolean isNew) {
        super(isNew);
    }


    /**
     * Constructor.
     *
     * @param buildProfileHandle the handle of the build profile
     * @param agentHandle the handle of the agent
     */
    public JobTrace(Handle buildProfileHandle, Handle agentHandle) {
        this.buildProfileHandle = buildProfileHandle;
        this.agentHandle = agentHandle;
    }


    /**
     * @return the startDate.
     */
    public Date getStartDate() {
        return (this.startDate != null) ? (Date) this.startDate.clone() : null;
    }


    /**
     * @param startDate the startDate to set.
     */
    public void setStartDate(Date startDate) {
        this.setDirty();
        this.startDate = (startDate != null) ? (Date) startDate.clone() : null;
    }


    /**
     * @return the endDate.
     */
    public Date getEndDate() {
        return (this.endDate != null) ? (Date) this.endDate.clone() : null;
    }


    /**
     * @param endDate the endDate to set.
     */
    public void setEndDate(Date endDate) {
        this.setDirty();
        this.endDate = (endDate != null) ? (Date) endDate.clone() : null;
    }


    /**
     * @return the status.
     */
    public JobStatusEnum getStatus() {
        return this.status;
    }


    /**
     * @param status the status to set.
     */
    public void setStatus(JobStatusEnum status) {
        // Only a real change marks the trace dirty; null-safe on both sides.
        if (!ObjectUtil.isEqual(this.status, status)) {
            this.setDirty();
            this.status = status;
        }
    }


    /**
     * @return whether this job is done or not
     */
    public boolean isDone() {
        // A trace with no status yet is neither done nor successful.
        return this.getStatus() != null && this.getStatus().isDone();
    }


    /**
     * @return whether this job is successful or not
     */
    public boolean isSuccess() {
        return this.getStatus() != null && this.getStatus().isSuccess();
    }


    /**
     * @return the name.
     */
    @Override
    public String getName() {
        return this.name;
    }


    /**
     * @param name the name to set.
     */
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            this.setDirty();
            this.name = name;
        }
    }


    /**
     * @return the project.
     */
    public abstract Project getProject();


    /**
     * @return the projectHandle.
     */
    public abstract Handle getProjectHandle();


    /**
     * @return the buildProfile.
     */
    public BuildProfile getBuildProfile() {
        if (this.buildProfile == null && this.buildProfileHandle != null) {
            this.buildProfile = (BuildProfile) this.buildProfileHandle.dereference();
        }
        return this.buildProfile;
    }


    /**
     * @return the buildProfileHandle.
     */
    public Handle getBuildProfileHandle() {
        return this.buildProfileHandle;
    }


    /**
     * @return the agent this job ran on
     */
    public Agent getAgent() {
        if (this.agent == null && this.agentHandle != null) {
            this.agent = (Agent) this.agentHandle.dereference();
        }
        return this.agent;
    }


    /**
     * @param agent the agent ran on
     */
    public void setAgent(Agent agent) {
        this.setDirty();
        this.agent = agent;
        // Keeps the handle in step with the cached agent; a null agent clears both.
        this.agentHandle = Handle.valueOf(agent);
    }


    /**
     * @return the duration
     */
    public Duration getDuration() {
        // Null only when the job never started; an unset end date still goes to Duration.
        if (this.getStartDate() != null) {
            return new Duration(this.getStartDate(), this.getEndDate());
        }

        return null;
    }


    /**
     * Initializes the array of Job Step Traces.
     */
    protected void initStepTraceArray() {
        // A new trace starts with an empty list; a persisted one has stepList injected by the
        // factory. Either way stepList is non-null afterwards.
        if (this.stepList == null) {
            if (this.isNew()) {
                this.stepList = new PersistentArrayList<StepTrace>();
            }
            else {
                try {
                    this.getJobTraceFactory().lazyRestoreStepTraceArrayForJobTrace(this);
                }
                catch (PersistenceException e) {
                    // Wrapped so the lazy load can run from accessors that declare no checked
                    // exception.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }


    /**
     * Create a step trace associated with this job trace for the given step
     *
     * @param step the step to create the trace for.
     * @param name the name for the trace.
     * @return the created step trace.
     */
    public synchronized StepTrace createStepTrace(Step step, String name) {
        // Synchronized so two concurrent callers cannot read the same list size and get the same
        // sequence number.
        this.initStepTraceArray();
        this.setDirty();

        // The sequence number is the list size before the add and is zero-based: the third step
        // created gets seq 2.
        StepTrace result = new StepTrace(this, name, stepList.size());
        // step must not be null.
        result.setIgnoreMyFailures(step.isIgnoreMyFailures());

        stepList.add(result);

        return result;
    }


    /**
     * @return the array of JobStepTraces.
     */
    public synchronized StepTrace[] getStepTraceArray() {
        this.initStepTraceArray();
        // Returns a snapshot; changing the array does not change the stored list.
        StepTrace[] result = new StepTrace[this.stepList.size()];
        this.stepList.toArray(result);
        return result;
    }


    /**
     * Remove the job step at the specified index.
     *
     * @param index the index of the step trace to remove
     */
    public void removeStep(int index) {
        this.initStepTraceArray();
        // An index outside the list throws from remove(); the removed step trace is also deleted,
        // not just detached.
        StepTrace stepTrace = this.stepList.remove(index);
        stepTrace.delete();
        this.setDirty();
    }


    /**
     * Find a StepTrace by name.
     * @param name the name.
     * @return the StepTrace or null if not found.
     */
    public StepTrace findStepTrace(String name) {
        StepTrace result = null;
        if (name != null) {
            // A null name returns null without loading the step traces; with duplicate names the
            // first match wins.
            StepTrace[] stepArray = this.getStepTraceArray();
            for (StepTrace element : stepArray) {
                if (name.equals(element.getName())) {
                    result = element;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Get the stepTrace in array based on the sequence
     * @param sequenceValue the int
     * @return the StepTrace the object
     */
    public StepTrace getStepTraceForSequence(int sequenceValue) {
        StepTrace[] stepTraceArray = this.getStepTraceArray();

        if (stepTraceArray != null) {
            // Linear scan of the snapshot; the first trace with the given sequence number is
            // returned.
            for (StepTrace element : stepTraceArray) {
                if (element.getSeq() == sequenceValue) {
                    return element;
                }
            }
        }

        return null;
    }


    /**
     * Determines the end status for the job based on the end statuses of its child
     * commands/steps.
     */
    public void calculateEndStatus() {
        // One timestamp for every child closed below: the job's own end date, or now if that is
        // unset. The job's own end date is not set here.
        Date endDate = ObjectUtils.defaultIfNull(this.getEndDate(), new Date());

        for (StepTrace stepTrace : this.getStepTraceArray()) {

            // test end dates and statuses
            for (CommandTrace cmdTrace : stepTrace.getCommandTraceArray()) {
                // Commands are closed before their step so both get the same end date.
                if (cmdTrace.getEndDate() == null) {
                    cmdTrace.setEndDate(endDate);
                }
                // A child with no status or a not-done status is logged and forced to FAILED.
                if (cmdTrace.getStatus() == null || !cmdTrace.getStatus().isDone()) {
                    log.error("Step had incomplete status "
                        + cmdTrace.getStatus());
                    cmdTrace.setStatus(JobStatusEnum.FAILED);
                }
            }
            if (stepTrace.getEndDate() == null) {
                stepTrace.setEndDate(endDate);
            }
            if (stepTrace.getStatus() == null || !stepTrace.getStatus().isDone()) {
                log.error("Step had incomplete status "
                    + stepTrace.getStatus());
                stepTrace.setStatus(JobStatusEnum.FAILED);
            }
        }

        // test this object
        if (this.status == null || this.status.equals(JobStatusEnum.RUNNING)) {
            JobStatusEnum result = JobStatusEnum.SUCCESS;
            StepTrace[] stepArray = this.getStepTraceArray();
            // Example: [SUCCESS_WARN, SUCCESS] gives SUCCESS_WARN, [SUCCESS_WARN, FAILED] gives
            // FAILED, and a FAILED step marked to ignore its failures counts as neither, so it
            // does not fail the job or turn it into a warning.
            for (int i = 0; i < stepArray.length; i++) {
                // Ignore failures if the step has this set
                if (!stepArray[i].isIgnoreMyFailures() &&
                        stepArray[i].getStatus() == JobStatusEnum.FAILED) {
                    // This is terminal and can be treated as a failure now.
                    result = JobStatusEnum.FAILED;
                    // A counted failure ends the scan; later warnings cannot override it.
                    break;
                }
                if (stepArray[i].getStatus() == JobStatusEnum.SUCCESS_WARN) {
                    result = JobStatusEnum.SUCCESS_WARN;
                    // continue processing, as we may hit a failure.
                }
            }
            this.setStatus(result);
        }
    }


    /**
     * Initializes the map of properties.
     */
    protected void initProperties() {
        // Same lazy rule as the step list: empty map for a new trace, factory-injected map for a
        // persisted one.
        if (this.name2property == null) {
            if (this.isNew()) {
                this.name2property = new PersistentHashMap<String, String>();
            }
            else {
                try {
                    this.getJobTraceFactory().lazyRestorePropertiesForJobTrace(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }


    /**
     * Sets a property.
     * @param name the property name.
     * @param value the property value.
     */
    public void setProperty(String name, String value) {
        // Blank names, including whitespace only, are rejected before anything is loaded.
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }
        this.initProperties();
        String oldValue = this.getProperty(name);

        // Only an actual change marks the trace dirty; a null value removes the property instead
        // of storing null.
        if (!ObjectUtil.isEqual(value, oldValue)) {
            this.setDirty();
            if (value == null) {
                this.name2property.remove(name);
            }
            else {
                this.name2property.put(name, value);
            }
        }
    }


    /**
     * Get a property value.
     * @param name the property name.
     * @return the property value.
     */
    public String getProperty(String name) {
        this.initProperties();
        String result = this.name2property.get(name);
        return result;
    }


    /**
     * @param name the property name
     * @return whether this property is set or not
     */
    public boolean hasProperty(String name) {
        this.initProperties();
        return this.name2property.containsKey(name);
    }


    /**
     * @return the names of the properties assigned to this trace
     */
    public String[] getPropertyNames() {
        this.initProperties();
        Set keySet = this.name2property.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        // Names are returned in sorted order, and getProperties() keeps that order.
        Arrays.sort(result);
        return result;
    }


    /**
     * Get property name-value pairs.
     * @return array of name-value pairs.
     */
    public NameValuePair[] getProperties() {
        List nvpList = new LinkedList();
        String[] propNames = this.getPropertyNames();
        for (String propName : propNames) {
            nvpList.add(new NameValuePair(propName, this.getProperty(propName)));
        }
        return (NameValuePair[]) nvpList.toArray(new NameValuePair[nvpList.size()]);
    }


    /**
     * @see com.torrotix.commons.locking.LockAcquirer#getAcquirePriority()
     */
    public int getAcquirePriority() {
        // set a default value initially
        int priority = (this.getPriority() == null)
            ? WorkflowPriorityEnum.NORMAL.getId()
            : this.getPriority().getId();

        // try to restore this job trace in a system UOW to retrieve the priority
        UnitOfWork uow = null;
        // Starts from the in-memory priority (NORMAL if unset), then tries to read the stored
        // priority. A system unit of work is opened only when none is current, and only that one
        // is closed.
        try {
            if (!UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.create(UserFactory.getSystemUser());
            }

            // Any failure here, including a missing stored priority, is logged and the in-memory
            // value is returned.
            priority = JobTraceFactory.getBaseInstance().restore(this.getId()).getPriority().getId();
        }
        catch (Exception e) {
            log.error("Unable to restore job trace to retrieve lock acquisition priority: " + e.toString());
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }

        return priority;
    }


    /**
     * @see com.torrotix.commons.locking.LockAcquirer#logAcquisition(long, long, int)
     */
    public void logAcquisition(long requestCreation, long requestCompletion, int evaluationAttempts) {
        // The message is built only when debug logging is on; the logging context is always
        // closed.
        if (log.isDebugEnabled()) {
            LoggingContext logContext = LoggingContext.open(this);
            try {
                log.debug(
                    new StringBuilder()
                        .append("Lock request completed.")
                        .append(" Start: ").append(new Date(requestCreation))
                        .append(", End: ").append(new Date(requestCompletion))
                        .append(", Duration: ").append(requestCompletion - requestCreation).append(" ms.")
                        .append(", Attempts: ").append(evaluationAttempts)
                        .toString());
            }
            finally {
                logContext.close();
            }
        }
    }


    /**
     * @return the priority
     */
    public WorkflowPriorityEnum getPriority() {
        return this.priority;
    }


    /**
     * @param priority the priority to set
     */
    public void setPriority(WorkflowPriorityEnum priority) {
        // Null-safe comparison; only a change marks the trace dirty.
        if (!ObjectUtils.equals(this.priority, priority)) {
            this.setDirty();
            this.priority = priority;
        }
    }


    /**
     * Supplies the factory used by the lazy loads of step traces and properties.
     */
    protected abstract JobTraceFactory getJobTraceFactory();


    public void preDelete() {
    }


    @Override
    public void delete() {
        // Both permission checks run before super.delete(), so nothing is removed when either
        // refuses. A trace without a project skips the project write check.
        Project project = this.getProject();

        try {
            if ((project != null)
                && !Authority.getInstance().hasPermission(project, "write")) {
                throw new UnableToDeleteException("Can not delete jobtrace: "
                    + "User not authorized to alter project " + project.getName());
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

        SystemFunction.assertPermission(SystemFunction.DELETE_RUNTIME_HISTORY);

        super.delete();
    }


    /**
     * Deletes the on-disk data of this trace. Each path is resolved through VarService, and paths
     * that do not exist are skipped.
     */
    public void postDelete() {
        /**
         * Remove the on-disk logs
         */
        VarService vs = VarService.getInstance();

        LogPathHelper logPathHelper = LogPathHelper.getInstance();
        String baseLogPathScript = logPathHelper.getJobTraceBaseLogPath(this);
        String logPathStr = vs.resolve(baseLogPathScript);
        File logPath = new File(logPathStr);
        if (logPath.exists()) {
            // The log directory is emptied with deleteDirectoryFiles; the changelog, publish and
            // report data paths go through deleteFile.
            FileUtils.deleteDirectoryFiles(logPath);
        }

        /**
         * Remove on-disk changelogs
         */
        ChangeLogPathHelper changelogPathHelper = ChangeLogPathHelper.getInstance();
        String baseChangeLogPathScript = changelogPathHelper.getServerChangeLogDirPath(this);
        String changelogPathStr = vs.resolve(baseChangeLogPathScript);
        File changelogPath = new File(changelogPathStr);
        if (changelogPath.exists()) {
            FileUtils.deleteFile(changelogPath);
        }

        /**
         * Remove on-disk publishes
         */
        PublishPathHelper publishPathHelper = PublishPathHelper.getInstance();
        String basePublishPathScript = publishPathHelper.getBasePublishPath(this);
        String publishPathStr = vs.resolve(basePublishPathScript);
        File publishPath = new File(publishPathStr);
        if (publishPath.exists()) {
            FileUtils.deleteFile(publishPath);
        }

        /**
         * Remove the report data associated with these reports
         */
        ReportDataPathHelper reportDataPathHelper = ReportDataPathHelper.getInstance();
        String rawReportsDataPath = reportDataPathHelper.getBaseReportDataPath(this);
        File reportsDataDir = new File(vs.resolve(rawReportsDataPath));
        if (reportsDataDir.exists()) {
            FileUtils.deleteFile(reportsDataDir);
        }
    }


    protected FileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        FileServiceClientFactory factory = this.getFileServiceClientFactory();
        return factory.newFileServiceClient(endpoint);
    }


    /**
     * Falls back to the process-wide registry when none was supplied.
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        if (this.serviceRegistry == null) {
            this.serviceRegistry = ServiceRegistry.getInstance();
        }
        return serviceRegistry;
    }


    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }


    /**
     * The lookup result is cached only when it is non-null; a null result is looked up again on
     * the next call.
     */
    protected synchronized FileServiceClientFactory getFileServiceClientFactory() {
        if (this.fileServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();

            String serviceName = "FileServiceClientFactory";
            this.fileServiceClientFactory = (FileServiceClientFactory) registry.getService(serviceName);
        }
        return this.fileServiceClientFactory;
    }


    protected synchronized void setFileServiceClientFactory(
            FileServiceClientFactory clientFactory) {
        this.fileServiceClientFactory = clientFactory;
    }
}
