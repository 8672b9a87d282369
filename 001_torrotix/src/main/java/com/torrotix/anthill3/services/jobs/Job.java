/*
 * Runs one job from the job pool, from its persisted trace being marked QUEUED, through agent,
 * work-directory and resource lock acquisition and execution by its delegate, to recording the
 * final status and cleaning up. acquireAgent builds a lock request whose callbacks (lockAcquired
 * and the WaitingForLock methods) report the outcome to JobService. run then binds the
 * StepExecutor, waits while suspended, calls delegate.perform, and in its finally block stores end
 * dates and status, cleans up on the agent, releases locks and sends JobEndedEvent. Outside
 * threads steer the job through abort, abortQueued, suspend, suspendAndWait, resume and
 * prioritize. These share the isAborted, isSuspended and waitForResume flags and this object's
 * monitor with run's wait loop. Locks are requested under getAcquirer's handle, which is the
 * workflow case when the job config locks for the workflow and the job trace otherwise.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTrace;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTraceFactory;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.script.job.JobPreConditionScript;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.locking.Lockable;
import com.torrotix.anthill3.locking.RequestPriority;
import com.torrotix.anthill3.locking.agent.AgentGrantedLock;
import com.torrotix.anthill3.locking.agent.AgentLockRequest;
import com.torrotix.anthill3.locking.agent.AgentMultiLockRequest;
import com.torrotix.anthill3.locking.agent.StaticAgentMultiLockRequest;
import com.torrotix.anthill3.persistence.Transaction;
import com.torrotix.anthill3.persistence.TransactionManager;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.paths.AgentJobTracePathHelper;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.ScriptException;
import com.torrotix.anthill3.runtime.scripting.helpers.SourceConfigLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.session.StepExecutorSession;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.services.lock.AbstractResourceGrant;
import com.torrotix.anthill3.services.lock.AgentLockManagerWrapper;
import com.torrotix.anthill3.services.lock.LockManagerService;
import com.torrotix.anthill3.services.lock.LockableResourceRequest;
import com.torrotix.anthill3.services.lock.RequestPriorityMapper;
import com.torrotix.anthill3.services.lock.ResourceLockManagerWrapper;
import com.torrotix.command.path.Path;
import com.torrotix.commons.dag.Vertex;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.util.concurrent.deferred.Deferred;
import com.torrotix.commons.util.concurrent.deferred.Resolved;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;
import com.torrotix.logic.Criteria;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is a job in the pool, somewhere along the sequence of being queued to run.
 */
public class Job implements Runnable, Serializable {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(Job.class);

    /**
     * Source of the delegate, the candidate agents, the lockable resource requests and the recover
     * and restart flags.
     */
    private JobRequest request;
    /**
     * Persisted record of this job. reloadJobTrace and prioritize replace this reference, so read
     * the field again after those calls rather than keeping an older reference.
     */
    private JobTrace jobTrace;
    private StepExecutor stepExecutor;
    /**
     * Set to null at the end of run and of abortQueued while holding the monitor, which is why
     * abort checks it for null before use.
     */
    private JobDelegate delegate;
    /**
     * Set by abort and abortQueued and never cleared, so an aborted job cannot run again.
     */
    private boolean isAborted = false;
    /**
     * suspend sets only this flag, suspendAndWait sets it together with waitForResume, and resume
     * clears both; run's loop repeats only while both are true.
     */
    private boolean isSuspended = false;
    private boolean waitForResume = false;
    /**
     * These three flags are all cleared by releaseLocks. isAgentAcquired is set by assignAgent,
     * and isResourceAcquired is set when the deferred from acquireResources resolves.
     */
    private boolean isAgentAcquired = false;
    private boolean isResourceAcquired = false;
    private boolean isWorkDirAcquired = false;
    /**
     * Set by assignAgent. When it is non-null, run hands it to the delegate and the trace, and
     * afterwards tries to delete this job's trace directory on that agent and releases locks.
     */
    private Agent agent;
    /**
     * Cached by getAcquirer on first use, so later changes to the workflow-lock setting have no
     * effect on it.
     */
    private Handle lockAcquirer;
    /**
     * Holds the unresolved path script from getWorkDir, is replaced by its resolved value in
     * resolveWorkDir, and may be overwritten by lockAcquired with the first directory actually
     * granted.
     */
    private String workDir;
    /**
     * Looked up lazily by the synchronized getters unless set first through the setters.
     */
    private ServiceRegistry serviceRegistry;
    private FileServiceClientFactory fileServiceClientFactory;
    /**
     * A Boolean rather than a boolean, so that null can mean not computed yet; isLockForWorkflow
     * fills it once.
     */
    private Boolean lockForWorkflow;

    public Job(JobRequest request) throws PersistenceException {
        this.request = request;
        
        // Taken once here. After that, run and abortQueued may set the field to null, but the
        // request itself is never read for a delegate again.
        delegate = request.getDelegate();

        // ensure the job trace
        UnitOfWork uow = UnitOfWork.getCurrent();
        jobTrace = request.createJobTrace(null);

        // A trace that already carries a successful status keeps it. A null or any other status is
        // reset, so a trace found as FAILED is stored again as QUEUED.
        if (jobTrace.getStatus() == null || !jobTrace.getStatus().isSuccess()) {
            jobTrace.setStatus(JobStatusEnum.QUEUED);
            jobTrace.store();
        }
        uow.commit();
        // Detaches the trace from the creating caller's unit of work, since run later works with
        // it on a pool thread inside its own unit of work.
        jobTrace.separateFromCurrentUnitOfWork();

        // The executor holds a reference back to this job, and it is bound to the thread in run
        // and around work-dir resolution and precondition evaluation.
        stepExecutor = new StepExecutor(this);
    }

    public JobRequest getRequest() { return request; }
    /**
     * Records the agent and marks it acquired so acquireAgent will not request locks for it. The
     * trace and delegate only learn of the agent when run starts.
     */
    public void assignAgent(final Agent agent) throws PersistenceException {
        this.agent = agent;
        this.isAgentAcquired = true;
    }

    public JobTrace getJobTrace() { return jobTrace; }
    public final void reloadJobTrace() throws PersistenceException {
        // Needs a current unit of work on the calling thread; the reloaded object replaces the
        // field for all later reads.
        jobTrace = UnitOfWork.getCurrent().reload(jobTrace);
    }

    public final StepExecutor getExecutor() { return stepExecutor; }

    // this is in the job pool
    public void run() {
        // The thread belongs to the pool, so its original name is restored in the outermost
        // finally however the job ends.
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        try {
            thread.setName(threadName + ": " + jobTrace.getName() + " (id="
                    + jobTrace.getId() + ")");

            LoggingContext logContext = LoggingContext.open(jobTrace);
            try {
                log.info("Starting job...");

                // Stays null when the job ends normally. The finally block overrides the trace
                // status only when one of the catch clauses has set this.
                JobStatusEnum exceptionJobStatus = null;
                UnitOfWork uow = null;
                try {
                    // Created as the system user, and replaced by a fresh one for the same user
                    // after perform and after a concurrent modification.
                    uow = UnitOfWork.create(UserFactory.getSystemUser());

                    // set the agent
                     if (agent != null) {
                         // The start date is set only when the trace had no agent yet, so handing
                         // over a second agent keeps the first start date.
                         delegate.setAgent(agent);

                         if (jobTrace.getAgent() == null) {
                             jobTrace.setStartDate(new Date());
                         }

                         jobTrace.setAgent(agent);
                         jobTrace.store();
                         uow.commit();
                    }

                    if (!this.isAborted() && !this.isSuspended()) {
                        // This ensures we are bound to the StepExecutor
                        // early enough in the
                        // Job execution to capture all output, including the
                        // output from preconditions.
                        this.getExecutor().initialize();
                        StepExecutor.bind(this.getExecutor());

                        delegate.setExecutor(this.getExecutor());
                    }

                    if (workDir != null) {
                        // Publishes the work directory chosen during locking, together with
                        // whether the lock belongs to the workflow, for later property lookups.
                        Path workDirPath = PathBuilder.buildPath(workDir);
                        WorkDirPath.setPath(workDirPath, isLockForWorkflow());
                    }

                    // With suspend() and no wait, the body is skipped and the loop exits without
                    // running perform, leaving the status to calculateEndStatus in finally. The
                    // loop repeats only after a suspend-and-wait request interrupted the job.
                    do {
                        try {
                            synchronized (this) {
                                // A single wait under the monitor; resume and abort call notify.
                                // The flags are checked again below, so an abort that arrives
                                // during the wait also skips perform.
                                if (!this.isAborted() && this.isWaitingForResume()) {
                                    wait();
                                }
                            }

                            if (!this.isAborted() && !this.isSuspended()) {
                                // Keeps a start date from an earlier attempt and clears any end
                                // date, so a resumed job does not show a stale end while it is
                                // RUNNING.
                                if (this.jobTrace.getStartDate() == null) {
                                    this.jobTrace.setStartDate(new Date());
                                }
                                this.jobTrace.setEndDate(null);
                                this.jobTrace.setStatus(JobStatusEnum.RUNNING);
                                // Committed before JobStartedEvent is sent, so listeners that read
                                // the trace see RUNNING.
                                uow.commit();

                                EventService.getInstance().sendEvent(new JobStartedEvent(this));

                                log.info("Starting job steps");
    
                                // Whether perform returns or throws, the unit of work is closed
                                // and a new one opened for the same user, and the trace is
                                // reloaded. This way all later status handling starts from stored
                                // state rather than from objects of the closed unit.
                                try {
                                    // do the actual work
                                    delegate.perform();
                                }
                                finally {
                                    uow.close();
                                    uow = UnitOfWork.create(uow.getUser());
                                    
                                    reloadJobTrace();
                                }
    
                                log.info("Job " + jobTrace.getId() + " complete");
                                break;
                            }
                        }
                        catch (JobSuspendedRuntimeException e) {
                            // if asked to suspend during waiting on children,
                            // just goto the top of the loop and wait
                            if (!this.isWaitingForResume()) {
                                throw e;
                            }
                            else {
                                // Reached only when the job was asked to suspend and wait. It
                                // gives up every lock and returns to QUEUED, and the loop
                                // condition then sends it back to the wait at the top.
                                releaseLocks();
                                
                                this.jobTrace.setStatus(JobStatusEnum.QUEUED);
                                uow.commit();
                            }
                        }
                    } while (this.isSuspended() && this.isWaitingForResume());
                }
                catch (JobAbortedRuntimeException e) {
                    // Exceptions map to final statuses here: abort gives ABORTED, a suspend
                    // without waiting gives SUSPENDED, an offline required agent gives FAILED, a
                    // failed precondition gives NOT_NEEDED, and persistence and any other
                    // Throwable give FAILED.
                    log.info("Job " + jobTrace.getId() + " aborted");
                    exceptionJobStatus = JobStatusEnum.ABORTED;
                }
                catch (JobSuspendedRuntimeException e) {
                    log.info("Job " + jobTrace.getId() + " suspended");
                    exceptionJobStatus = JobStatusEnum.SUSPENDED;
                }
                catch (RequiredAgentOfflineException e) {
                    log.error(e.getMessage());
                    log.debug(e, e);

                    exceptionJobStatus = JobStatusEnum.FAILED;
                }
                catch (JobPreConditionException e) {
                    log.info(e.getMessage());
                    exceptionJobStatus = JobStatusEnum.NOT_NEEDED;
                }
                catch (PersistenceException e) {
                    log.error(e.getMessage(), e);

                    // After a concurrent modification the old unit of work holds outdated objects.
                    // It is replaced and the trace reloaded, so the FAILED status written in
                    // finally applies to the current stored row.
                    if (e.getCause() instanceof ConcurrentModificationException) {
                        try {
                            uow.close();
                            uow = UnitOfWork.create(uow.getUser());
                            
                            reloadJobTrace();
                        }
                        catch (PersistenceException e2) {
                            log.error("Failed to recover from concurrent modification exception and set job as failed", e2);
                        }
                    }
                    
                    exceptionJobStatus = JobStatusEnum.FAILED;
                }
                catch (Throwable t) {
                    log.error(t.getMessage(), t);
                    exceptionJobStatus = JobStatusEnum.FAILED;
                }
                finally {
                    // run the failure code based on the exception status
                    TransactionManager txManager = new TransactionManager();
                    try {
                        // A final copy is needed so the anonymous Transaction can read the status.
                        final JobStatusEnum eStatus = exceptionJobStatus; 
                        
                        // Inside the transaction the trace is reloaded, the exception status is
                        // applied if set, a missing start date is filled and the end date is set
                        // to the same moment, and then calculateEndStatus runs. A job aborted
                        // before it ever started therefore gets equal start and end dates and a
                        // zero duration.
                        txManager.doTransaction(10, new Transaction() {
                            public void run() throws PersistenceException {
                                reloadJobTrace();
                                Date date = new Date();
                                
                                if (eStatus != null) {
                                    jobTrace.setStatus(eStatus);
                                }

                                if (jobTrace.getStartDate() == null) {
                                    jobTrace.setStartDate(date);
                                }

                                jobTrace.setEndDate(date);
                                jobTrace.calculateEndStatus();
                            }
                        });
                        
                        // Reloads after the transaction, so the status checks below read what was
                        // committed.
                        reloadJobTrace();
                    }
                    catch (PersistenceException e) {
                        log.error(e.getMessage());
                        log.debug(e, e);
                    }

                    // delete the remote job trace dir for this job
                    //   if the agent is present
                    if (agent != null) {
                        // Failures while cleaning up on the agent are only logged, so event
                        // sending and lock release further down still happen.
                        try {
                            // if the agent is not in service we can not clean it up
                            AgentStatus status = AgentManager.getInstance().getAgentStatus(agent.getEndpoint());
                            // A null status counts as offline; in that case the remote directory
                            // is left as it is and only a warning is logged.
                            if (status == null || !status.isOnline()) {
                                if (jobTrace.getAgent() != null) {
                                    log.warn("agent " + jobTrace.getAgent().getName()
                                        + " is not online, can not connect to delete remote logs for this job (if present)");
                                }
                            }
                            else {
                                try {
                                    // delete the remote job stuff on the agent
                                    FileServiceClient fileService = newFileServiceClient(agent.getEndpoint());
                                    String jobTraceBasePathStr = AgentJobTracePathHelper.getInstance()
                                        .getBaseJobTracePath(jobTrace);

                                    // delete it if it exists
                                    FileInfo info = fileService.getFileInfo(new File(jobTraceBasePathStr));
                                    if (info.exists()) {
                                        log.debug("Deleting Job Trace dir on agent: " + info.getPath());
                                        fileService.deleteFile(new File(jobTraceBasePathStr));
                                    }
                                }
                                catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                            }
                        }
                        catch (Exception e) {
                            log.warn("Error occurred cleaning up the job on the agent", e);
                        }
                        // Sits inside the agent check, so a job that never got an agent does not
                        // release locks here.
                        releaseLocks();
                    }
                    
                    // If the job is done, we can delete this step exector's variable values from disk.
                    // Throwable is caught here so that the remaining cleanup still runs.
                    if (jobTrace.getStatus() == null || jobTrace.getStatus().isDone()) {
                        // A null status also triggers cleanup. Throwable is caught so that a
                        // failure to delete the session cache from disk cannot skip the event
                        // below.
                        try {
                            StepExecutorSession.cleanupForJobTrace(jobTrace);
                        }
                        catch (Throwable t) {
                            log.warn("Could not cleanup StepExecutor session cache on disk for jobtrace: " 
                                        + jobTrace.getId());
                        }
                    }

                    synchronized (this) {
                        // guard against a concurrent abort using the delegate
                        // while it is being nulled out
                        delegate = null;
                    }
                    // cleanup complete
                    try {
                        // Commits whatever the cleanup left in the unit of work. A failure goes to
                        // ExceptionService and the unit is closed in every case.
                        uow.commit();
                    }
                    catch (PersistenceException e) {
                        ExceptionService.getInstance().handleSystemException(e);
                    }
                    finally {
                        uow.close();
                    }

                    StepExecutor.unbind();

                    // Sent last, after locks, status and session cleanup have been dealt with, so
                    // listeners see the finished state.
                    EventService.getInstance().sendEvent(new JobEndedEvent(this));
                    log.debug("Sent job end event");
                } // end execution
            } // end job execution
            finally {
                logContext.close();
            }
        } // end normal thread
        finally {
            thread.setName(threadName);
        }
    }

    // this is from callers outside of the job pool
    public JobStatusEnum getStatus() {
        // Returns null while there is no trace. Otherwise it returns the status of the current
        // trace object, which may lag behind the stored row until a reload.
        JobStatusEnum result = null;
        if (this.jobTrace != null) {
            result = this.jobTrace.getStatus();
        }
        return result;
    }

    // this is from callers outside of the job pool
   public final void abort() {
        // Remembers whether run might be parked in wait before clearing the flags, and notifies
        // only in that case. Once woken, run sees isAborted, skips perform and leaves the loop.
        synchronized (this) {
            boolean wasWaitingForResume = this.isWaitingForResume();
            isAborted = true;
            isSuspended = false;
            waitForResume = false;
            if (delegate != null) {
                delegate.abort();
            }
            if (wasWaitingForResume) {
                this.notify();
            }
        }
    }

    // this is from callers outside of the job pool
    public final void abortQueued() {
        // Used for a job that never reached run. It sends JobStartedEvent first and JobEndedEvent
        // in the finally below, so listeners still get a matched pair of events. All the work
        // happens while holding the monitor.
        log.info("Aborting queued job " + (jobTrace == null ? "" : String.valueOf(jobTrace.getId())));
        
        // Fire a JobStartedEvent even though the job never actually started.
        EventService.getInstance().sendEvent( new JobStartedEvent(this) );
        
        synchronized (this) {
            isAborted = true;
            isSuspended = false;
            waitForResume = false;
            if (delegate != null) {
                delegate.abort();
            }
            if (this.isWaitingForResume()) {
                this.notify();
            }
            
            try {
               // Works in the caller's current unit of work, which therefore must exist; the trace
               // changes are committed further down.
               UnitOfWork uow = UnitOfWork.getCurrent();
               if (jobTrace != null) {
                   Date date = new Date();

                    // Make sure these dates are set for proper computation of duration in Web UI
                   if (jobTrace.getStartDate() == null) {
                        jobTrace.setStartDate(date);
                   }
                   jobTrace.setEndDate(date);
                   
                   jobTrace.setStatus(JobStatusEnum.ABORTED);
                   jobTrace.calculateEndStatus();
                }
                
                // Pending agent requests and resource waits are cancelled for the trace handle
                // before releaseLocks, so that no grant can arrive for a job that is already
                // aborted.
                getAgentLockManager().cancelRequests(Handle.valueOf(jobTrace));
                getResourceLockManager().abortAcquirerWaitingForResourceGrants(Handle.valueOf(jobTrace));
                
                releaseLocks();

                // If the job is done, we can delete this step exector's variable values from disk.
                if (jobTrace != null && (
                           JobStatusEnum.SUCCESS.equals(jobTrace.getStatus())
                        || JobStatusEnum.FAILED.equals(jobTrace.getStatus())
                        || JobStatusEnum.ABORTED.equals(jobTrace.getStatus()))) {
                    // Throwable is caught so a failure to delete the session cache does not stop
                    // the status from being stored.
                    try {
                        StepExecutorSession.cleanupForJobTrace(jobTrace);
                    } 
                    catch (Throwable t) {
                        log.warn("Could not cleanup StepExecutor session cache on disk for jobtrace: " 
                                    + jobTrace.getId());
                    }
                }                
                
                // cleanup complete
                delegate = null;
            
                // Storing and committing are kept separate from the outer try, so a persistence
                // failure is logged and the unbind and JobEndedEvent still happen.
                try {
                    if (jobTrace != null) {
                        jobTrace.store();
                    }
                    
                    uow.commit();
                }
                catch (PersistenceException e) {
                    log.error(e);
                }

                // The executor is unbound from the calling thread here, although this method never
                // bound it itself.
                if (stepExecutor != null) {
                    StepExecutor.unbind();
                }
            }
            catch (Exception e ) {
                log.error("Error aborting queued job " + (jobTrace == null ? "" : String.valueOf(jobTrace.getId())), e);
            }
            finally {
                EventService.getInstance().sendEvent(new JobEndedEvent(this));
            }
        }
    }

    // this is from callers outside of the job pool
    public void suspend() {
        // Without waitForResume, a JobSuspendedRuntimeException thrown during run is rethrown and
        // ends the job as SUSPENDED. If run has not reached perform yet, it skips perform
        // altogether.
        synchronized (this) {
        	isSuspended = true;
        	waitForResume = false;
        }
    }

    // this is from callers outside of the job pool
    public synchronized void suspendAndWait() {
        // Does not notify. run's loop reacts by releasing locks, storing QUEUED and then waiting
        // until resume or abort.
        isSuspended = true;
        waitForResume = true;
    }

    // this is from callers outside of the job pool
    public synchronized void resume() {
        // Clearing both flags makes run go ahead with perform after it wakes, and makes the loop
        // condition false, so the job does not wait again.
        isSuspended = false;
        waitForResume = false;

        // notify is enough, because only the run thread waits on this monitor.
        notify();
    }

    /**
     * Change the priority of the job.
     * @param priority The new priority.
     */
    public synchronized void prioritize( WorkflowPriorityEnum priority ) {
        // create the priority for the agent manager
        RequestPriorityMapper priorityMapper = new RequestPriorityMapper();
        // Maps the workflow priority id to the lock managers' base priority. It is computed before
        // the status check even though only the waiting branch uses it.
        RequestPriority.BasePriority basePriority = priorityMapper.getBasePriority( priority.getId() );

        // The agent wrapper is null-checked below and the resource wrapper is not, so the resource
        // lock manager has to be available whenever this branch runs.
        AgentLockManagerWrapper agentLockManagerWrapper = LockManagerService.getAgentLockManager();
        ResourceLockManagerWrapper resourceLockManagerWrapper = LockManagerService.getResourceLockManager();

         // Only a job still waiting on agents has pending lock requests to re-rank. In every other
         // state the new priority goes to the step executor instead.
         if ( JobStatusEnum.WAITING_ON_AGENTS.equals( this.getJobTrace().getStatus() ) ) {

             // for the job trace
            try {
                // Locks the trace row and reloads it, so that the priority change is not lost to a
                // concurrent update.
                jobTrace = UnitOfWork.getCurrent().lockAndReload(jobTrace);
                jobTrace.setPriority(priority);

                // for the agent and resource lock managers
                Handle acquirer = Handle.valueOf( jobTrace );
                // The pending requests are looked up by the trace handle; the priority is changed
                // in both lock managers.
                if (agentLockManagerWrapper != null) {
                    agentLockManagerWrapper.setRequestPriority( acquirer, basePriority );
                }
                resourceLockManagerWrapper.setRequestPriority( acquirer, basePriority );

                // The commit is followed by a detach, keeping the trace free of the caller's unit
                // of work, as the constructor does.
                UnitOfWork.getCurrent().commit();
                jobTrace.separateFromCurrentUnitOfWork();
            }
            catch (PersistenceException e) {
                // On failure the unit of work is cancelled before the error is rethrown as
                // unchecked. A failure to cancel is thrown in place of the original error.
                try {
                    UnitOfWork.getCurrent().cancel();
                }
                catch (PersistenceException ex) {
                    throw new PersistenceRuntimeException(ex);
                }
                throw new PersistenceRuntimeException(e);
            }
        }
        else {
            // for the job step executor
            getExecutor().prioritize( priority );
        }
    }

    public boolean isAborted() {
    	return isAborted; 
    }

    public boolean isSuspended() {
    	return isSuspended;
    }

    public boolean isWaitingForResume() {
    	return waitForResume;
    }

    public boolean isAgentAcquired() {
    	return isAgentAcquired;
    }
    
    public boolean isResourceAcquired() {
        return isResourceAcquired;
    }
    
    public boolean isWorkDirAcquired() {
    	return isWorkDirAcquired;
    }

    public boolean isRecover() {
        return request.isRecover();
    }

    public boolean isRestart() {
        return request.isRestart();
    }
    
    /**
     * Acquire resource locks.
     */
    protected Deferred<AbstractResourceGrant> acquireResources() 
    throws Exception {
        // The logging context is opened first and closed in finally, so messages from the lock
        // manager are tied to this job.
        LoggingContext logContext = LoggingContext.open(getJobTrace());
        try {
            // Resources may be requested only once per lock cycle; releaseLocks clears the flag
            // and allows another request.
            if (isResourceAcquired()) {
                throw new IllegalStateException("can not reacquire resource locks for job");
            }

            Deferred<AbstractResourceGrant> result;
            try {
                ResourceLockManagerWrapper lockManager = getResourceLockManager();
                List<LockableResourceRequest> resources = getRequest().getLockableResourceRequests();
                if (log.isDebugEnabled()) {
                    log.info("Job acquiring " + resources.size() + " resource requests");
                }
                
                // The trace is detached before it is handed to the lock manager, which keeps it
                // past this call.
                this.getJobTrace().separateFromCurrentUnitOfWork();

                // Returns without waiting for the grant. isResourceAcquired becomes true only when
                // the deferred resolves, and callers chain on the returned deferred.
                result = lockManager.acquireAllDeferred(getJobTrace(), resources);
                // Runs in whatever thread resolves the deferred, which is why it only sets a flag.
                result.then(new Resolved<AbstractResourceGrant>() {
                    public void run(AbstractResourceGrant result) {
                        isResourceAcquired = true;
                    }
                });
            }
            catch (InterruptedException e) {
                throw new Exception("Job was aborted waiting for resource lock");
            }
            catch (ExecutionException e) {
                log.error("Job failed to acuire resources " + e.toString(), e);
                throw new Exception("Job failed to acquirer resource lock", e);
            }
            
            return result;
        }
        finally {
            logContext.close();    
        }
    }

    /**
     * Acquire agent locks, and optionally work directory locks.
     */
    protected void acquireAgent() throws RequiredAgentOfflineException, PersistenceException {
        // Does nothing once an agent has been assigned, for example by assignAgent or directly
        // through JobService.
        if (!isAgentAcquired()) {
            AgentMultiLockRequest request = null;
            WorkflowCase workflowCase = getWorkflowCase();

            // WAITING_ON_AGENTS is committed before any request is made. prioritize depends on
            // this status to re-rank the pending request.
            jobTrace.setStatus(JobStatusEnum.WAITING_ON_AGENTS);
            UnitOfWork.getCurrent().commit();
            jobTrace.separateFromCurrentUnitOfWork();

            // A job with no work-dir script locks only an agent. With one, the directory is locked
            // together with the agent.
            workDir = getWorkDir();
            if (workDir != null) {
                request = getAgentAndWorkDirRequest(workflowCase);
            } else {
                request = getAgentOnlyRequest(workflowCase);
            }

            // A null request means the workflow case already holds what the job needs, and
            // JobService has already been told the agent was acquired.
            if (request != null) {
                getAgentLockManager().request(request);
            }
        }
    }

    /**
     * Builds a request for an agent only. The base priority comes from the acquirer, and the
     * relative value is the workflow case start time, or the current time without a case or start
     * date. All jobs of one case therefore share the case start time as their relative value,
     * whenever each of them asks.
     */
    private AgentMultiLockRequest getAgentOnlyRequest(WorkflowCase workflowCase)
        throws RequiredAgentOfflineException, PersistenceException {

        AgentMultiLockRequest result = null;
        AgentLockManagerWrapper agentLockManager = getAgentLockManager();
        // map the acquirer's priority to a base request priority
        RequestPriorityMapper priorityMapper = new RequestPriorityMapper();
        // getAcquirer may return the workflow case handle, so this is the case's acquire priority
        // when the job locks for the workflow.
        LockAcquirer acquirerObject = (LockAcquirer) getAcquirer().dereference();
        RequestPriority.BasePriority basePriority = priorityMapper.getBasePriority( acquirerObject.getAcquirePriority() );
        long relativePriority = System.currentTimeMillis();

        // set the priority of the job to the start date of the workflow case
        if (workflowCase != null) {
            Date startDate = workflowCase.getStartDate();
            if (startDate != null) {
                relativePriority = startDate.getTime(); }
        }
        RequestPriority priority = RequestPriority.create( basePriority, relativePriority );

        // for the job
        if (this.request.isDedicatedAgentBased() && workflowCase != null) {
            // In this case, we need to know if the workflow case if going to
            // acquire the agent
            Agent agent = this.request.getAgents()[0];
            // Only the first listed agent is used on the dedicated path; a missing lockable for it
            // is treated as a hard error.
            Lockable agentLockable = agentLockManager.getLockable(Handle.valueOf(agent));
            if (agentLockable == null) {
                throw new RuntimeException("No lockable for agent " + agent.getName());
            }

            // The workflow case may already have the agent lock
            // In that case this job is automatically allowed to run
            boolean workflowLocked = agentLockManager.isAgentLocked( Handle.valueOf( workflowCase ),
                agentLockable );

            // When the workflow case already holds this agent, the job is allowed to use it right
            // away and no request is returned.
            if (workflowLocked) {
                JobService.getInstance().agentAcquired(this, agent);
            }
            else {
                // Asks for the single agent with a count of 1 and no directories.
                result = new StaticAgentMultiLockRequest(getAcquirer(), priority, new JobLockCallback(this),
                    new AgentLockRequest[] { new AgentLockRequest(agentLockable, 1, new String[0]) });
            }
        }
        else {
            // One AgentLockRequest with a count of 1 and no directories is built for each listed
            // agent. The lock manager then chooses among them as one multi-request.
            List<AgentLockRequest> requests = new ArrayList<>();

            for (Agent agent : this.request.getAgents()) {
                Lockable lockable = agentLockManager.getLockable(Handle.valueOf(agent));

                if (lockable == null) {
                    throw new RuntimeException("No lockable for agent " + agent.getName());
                }
                AgentLockRequest request = new AgentLockRequest(lockable, 1, new HashSet<String>());

                requests.add(request);
            }

            // All requests share the same priority and callback; JobLockCallback reports back to
            // this job.
            result = new StaticAgentMultiLockRequest(getAcquirer(), priority, new JobLockCallback(this), requests);
        }

        return result;
    }

    /**
     * Resolves the work dir and builds a dynamic request that leaves the choice of agent and the
     * directory locking to DynamicAgentMultiLockRequest. A dedicated job inside a workflow case
     * uses the static, agent-specific path instead.
     */
    private AgentMultiLockRequest getAgentAndWorkDirRequest(WorkflowCase workflowCase)
        throws RequiredAgentOfflineException, PersistenceException {

        AgentMultiLockRequest result = null;

        // A dedicated-agent job inside a workflow case has to take the workflow's existing locks
        // into account, so it is handled separately.
        if (request.isDedicatedAgentBased() && workflowCase != null) {
            result = getDedicatedAgentAndWorkDirRequest(workflowCase);
        } else {
            // bind an executor to this job during work dir finalization so we can lookup properties
            StepExecutor.bind(this.getExecutor());
            // Resolution needs a bound executor for property lookups, and the executor is always
            // unbound afterwards.
            try {
                resolveWorkDir();
            }
            finally {
                StepExecutor.unbind();
            }

            LockAcquirer acquirerObject = (LockAcquirer) getAcquirer().dereference();
            RequestPriorityMapper priorityMapper = new RequestPriorityMapper();
            RequestPriority.BasePriority basePriority = priorityMapper.getBasePriority( acquirerObject.getAcquirePriority() );
            long relativePriority = System.currentTimeMillis();

            // set the priority of the job to the start date of the workflow case
            if (workflowCase != null) {
                Date startDate = workflowCase.getStartDate();
                if (startDate != null) {
                    relativePriority = startDate.getTime();
                }
            }
            RequestPriority priority = RequestPriority.create( basePriority, relativePriority );

            // Receives the already resolved directory along with the whole request, so it can
            // choose among the request's agents.
            result = new DynamicAgentMultiLockRequest(
                getAcquirer(),
                priority,
                new JobLockCallback(this),
                getAgentLockManager(),
                request,
                workDir);
        }

        return result;
    }

    /**
     * Decides what to request from the locks the workflow case already holds on the first agent.
     * The priority is computed in the same way as in getAgentOnlyRequest.
     */
    private AgentMultiLockRequest getDedicatedAgentAndWorkDirRequest(WorkflowCase workflowCase)
        throws RequiredAgentOfflineException, PersistenceException {

        AgentMultiLockRequest result = null;
        AgentLockManagerWrapper agentLockManager = getAgentLockManager();
        LockAcquirer acquirerObject = (LockAcquirer) getAcquirer().dereference();
        RequestPriorityMapper priorityMapper = new RequestPriorityMapper();
        RequestPriority.BasePriority basePriority = priorityMapper.getBasePriority( acquirerObject.getAcquirePriority() );
        long relativePriority = System.currentTimeMillis();

        // set the priority of the job to the start date of the workflow case
        if (workflowCase != null) {
            Date startDate = workflowCase.getStartDate();
            if (startDate != null) {
                relativePriority = startDate.getTime();
            }
        }
        RequestPriority priority = RequestPriority.create( basePriority, relativePriority );

        Agent agent = this.request.getAgents()[0];
        Lockable agentLockable = agentLockManager.getLockable(Handle.valueOf(agent));
        
        if (agentLockable == null) {
            throw new RuntimeException("No lockable for agent " + agent.getName());
        }

        // bind an executor and the agent for this job during work dir finalization
        // so we can lookup properties
        StepExecutor.bind(this.getExecutor());
        // The agent is made visible to lookups, so agent properties in the work-dir script
        // resolve. It is cleared in finally together with the executor.
        LookupContext.getCurrent().setAgent(agent);
        try {
            resolveWorkDir();
        }
        finally {
            LookupContext.getCurrent().setAgent(null);
            StepExecutor.unbind();
        }

        // The workflow's locks are checked under the case handle, not under getAcquirer, because
        // the question is what the case itself holds.
        Handle acquirer = Handle.valueOf(workflowCase);

        boolean agentWorkflowAcquired = agentLockManager.isAgentLocked(acquirer, agentLockable);
        boolean workDirWorkflowAcquired = agentLockManager.isDirectoryLocked(acquirer,
            agentLockable, workDir);

        // When the case holds both the agent and the directory, the job gets them at once and the
        // method returns null.
        if (agentWorkflowAcquired && workDirWorkflowAcquired) {
            // You get both.
            JobService.getInstance().agentAcquired(this, agent);
        }
        else {
            // A directory held without its agent is treated as corrupt state and raised as an
            // error, rather than papered over with a new request.
            if (workDirWorkflowAcquired && !agentWorkflowAcquired) {
                // To get a work dir you must have the agent.
                throw new RuntimeException("Invalid workflow lock state");
            } else if (agentWorkflowAcquired && !workDirWorkflowAcquired) {
                // The workflow already holds the agent; request only the work dir.
                result = new StaticAgentMultiLockRequest(
                    getAcquirer(), priority, new JobLockCallback(this),
                    new AgentLockRequest[] {
                        new AgentLockRequest(agentLockable, 0, new String[] { workDir }) });

                // A count of 0 asks only for the directory, because the case already holds the
                // agent. The agent is assigned right away, so acquireAgent will not ask for it
                // again. In the last branch a count of 1 asks for both.
                assignAgent( agent );
            } else {
                // Request both the agent and the work dir.
                result = new StaticAgentMultiLockRequest(
                    getAcquirer(), priority, new JobLockCallback(this),
                    new AgentLockRequest[] {
                        new AgentLockRequest(agentLockable, 1, new String[] { workDir }) });
            }
        }

        return result;
    }

    /**
     * Replaces workDir with its resolved value. Callers must have an executor bound, as
     * getAgentAndWorkDirRequest and getDedicatedAgentAndWorkDirRequest do.
     */
    private void resolveWorkDir() {
        // Evaluate the workDir to resolve any ${} within a step executor session.
        try {
            workDir = ParameterResolver.resolve( workDir );
        } catch(ScriptException e)  {
            // A null exception message becomes an empty string, so the rethrown message reads like
            // "...script '<unresolved workDir>': " and never contains the text null.
            String cause = StringUtils.defaultString(e.getMessage());
            String msg = "There was a problem evaluating the working directory " +
                    "script '%s': %s";
            throw new ScriptException(String.format(msg, workDir, cause), e);
        }
    }

    /**
     * Returns null for traces that do not come from a workflow definition.
     */
    public WorkflowCase getWorkflowCase() {
        WorkflowCase workflowCase = null;
        if (jobTrace instanceof WorkflowDefinitionJobTrace) {
            workflowCase = ((WorkflowDefinitionJobTrace) jobTrace).getWorkflowCase();
        }

        return workflowCase;
    }

    public Handle getWorkflowCaseHandle() {
        if (jobTrace instanceof WorkflowDefinitionJobTrace) {
            return ((WorkflowDefinitionJobTrace) jobTrace).getWorkflowCaseHandle();
        }

        return null;
    }

    /**
     * Walks the parents of this job's vertex in the workflow definition graph, in the order the
     * incoming-arc array gives, and returns the first stored "work.dir.path" it finds. A parent
     * with several traces is first searched for the trace of the same iteration, but only when
     * this trace's iteration is above 0.
     */
    private Path getParentWorkDir() {
        Path path = null;

        if (jobTrace instanceof WorkflowDefinitionJobTrace) {
            WorkflowDefinitionJobTrace definitionJobTrace = (WorkflowDefinitionJobTrace) jobTrace;
            WorkflowDefinitionJobConfig jobConfig =
                    definitionJobTrace.getWorkflowDefinitionJobConfig();
            WorkflowCase workflowCase = definitionJobTrace.getWorkflowCase();
            WorkflowDefinition workflowDef = workflowCase.getWorkflow().getWorkflowDefinition();

            for (Vertex<WorkflowDefinitionJobConfig> parentVertex :
                    workflowDef.getVertex(jobConfig).getIncomingArcsVertexArray()) {
                // Get this parent's job config.
                WorkflowDefinitionJobConfig parentJobConfig = parentVertex.getData();

                // Get the parent's job traces in this workflow case
                JobTrace[] parentJobTraces = getJobTraces(workflowCase, parentJobConfig);

                // Example: this trace is iteration 2 and the parent has traces for iterations 1, 2
                // and 3, so the path from the iteration 2 trace is used if it has one.
                if (parentJobTraces.length > 1 && definitionJobTrace.getIteration() > 0) {
                    for (JobTrace parentJobTrace : parentJobTraces) {
                        WorkflowDefinitionJobTrace parentDefJobTrace =
                                (WorkflowDefinitionJobTrace) parentJobTrace;
                        // Get the path from the matching job trace of this iteration
                        if (parentDefJobTrace.getIteration() == definitionJobTrace.getIteration()) {
                            String parentPath = parentJobTrace.getProperty("work.dir.path");
                            if (parentPath != null) {
                                path = PathBuilder.buildPath(parentPath);
                                break;
                            }
                        }
                    }
                }

                // If no trace of the same iteration gave a path, the parent's first trace is
                // tried. A parent with no traces contributes nothing, and the next parent is
                // checked.
                if (path == null && parentJobTraces.length > 0) {
                    // Fall back to get first parent job traces path
                    String parentPath = parentJobTraces[0].getProperty("work.dir.path");
                    if (parentPath != null) {
                        path = PathBuilder.buildPath(parentPath);
                        break;
                    }
                }

                // Stops at the first parent that yields a path, so later parents are never
                // consulted.
                if (path != null) {
                    break;
                }
            }
        }

        return path;
    }

    /**
     * Loads every trace of the case through the factory that matches the project type and keeps
     * those created from the given job config.
     */
    private JobTrace[] getJobTraces(WorkflowCase wcase,
                                    WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        try {

            // A set, so a trace returned twice is counted only once; the returned array's length
            // is the number of distinct traces.
            HashSet<JobTrace> jobTraceSet = new HashSet<>();

            // Lifecycle-based projects keep build-life traces, and all other projects keep
            // operations traces.
            if (wcase.getProject().isLifeCycleBased()) {
                BuildLifeJobTraceFactory jobTraceFactory = BuildLifeJobTraceFactory.getInstance();

                BuildLifeJobTrace[] jobTraces = jobTraceFactory.restoreAllForWorkflowCase(wcase);
                for (BuildLifeJobTrace jobTrace : jobTraces) {
                    if (workflowDefinitionJobConfig.equals(jobTrace.getWorkflowDefinitionJobConfig())) {
                        jobTraceSet.add(jobTrace);
                    }
                }
            }
            else {
                OperationsJobTraceFactory jobTraceFactory = OperationsJobTraceFactory.getInstance();

                OperationsJobTrace[] jobTraces = jobTraceFactory.restoreAllForWorkflowCase(wcase);
                for (OperationsJobTrace jobTrace : jobTraces) {
                    WorkflowDefinitionJobConfig jobConfig = jobTrace.getWorkflowDefinitionJobConfig();
                    if (workflowDefinitionJobConfig.equals(jobConfig)) {
                        jobTraceSet.add(jobTrace);
                    }
                }
            }

            JobTrace[] result = new JobTrace[jobTraceSet.size()];
            jobTraceSet.toArray(result);

            return result;
        }
        catch (PersistenceException e) {
            // Persistence errors become unchecked here, so getParentWorkDir and getWorkDir do not
            // need to declare them.
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Computed once and cached in lockForWorkflow. It is false for traces outside a workflow
     * definition, and otherwise taken from the job config.
     */
    private boolean isLockForWorkflow() {
        if (this.lockForWorkflow == null) {
            boolean result = false;

            if (jobTrace instanceof WorkflowDefinitionJobTrace) {
                WorkflowDefinitionJobTrace definitionJobTrace = (WorkflowDefinitionJobTrace) jobTrace;
                WorkflowDefinitionJobConfig jobConfig =
                    definitionJobTrace.getWorkflowDefinitionJobConfig();

                result = jobConfig.isJobLockForWorkflow();
            }
            this.lockForWorkflow = result;
        }
        
        return this.lockForWorkflow;
    }

    /**
     * Returns the unresolved path script, or null when there is none. For workflow jobs it uses
     * the job's own script first, then the source config's script if the job is set to use it,
     * then the parent's work dir. Plain vanilla traces use only the source config's script, and
     * any other trace type gets null.
     */
    private String getWorkDir() {
        // First, bind ourselves to the session so resolution will work, if
        // we're bound elsewhere, then no need to do anything here.
        boolean unbind = false;
        // Binds only when no executor is bound, so a caller that already bound one keeps it after
        // this returns.
        if (StepExecutor.getCurrent() == null) {
            StepExecutor.bind(this.getExecutor());
            unbind = true;
        }

        try {

            String workDir = null;

            if (jobTrace instanceof WorkflowDefinitionJobTrace) {
                WorkflowDefinitionJobTrace wdJobTrace = (WorkflowDefinitionJobTrace) jobTrace;

                // Was the work dir set on the actual Job config?
                WorkDirScript script = getJobWorkDirScript(wdJobTrace);
                if (script != null) {
                    workDir = script.getPathScript();
                }

                // Else was it using the source config's?
                else if (isJobUsingSourceWorkDirScript(wdJobTrace)) {
                    // The source config comes from the current lookup context, which needs the
                    // bound executor. When none is found, workDir stays null with a warning and
                    // the job then locks only an agent.
                    SourceConfig source = SourceConfigLookup.getCurrent();
                    if (source == null) {
                        log.warn("Job '" + jobTrace.getName() + "' set to use source config's "
                            + "working directory but no source config could not be found.");
                    }
                    else if (source instanceof WithWorkDirScript) {
                        WithWorkDirScript sourceWithWorkDir = (WithWorkDirScript) source;

                        script = sourceWithWorkDir.getWorkDirScript();
                        if (script != null) {
                            workDir = script.getPathScript();
                        }
                    }
                    else {
                        log.warn("Job '" + jobTrace.getName() + "' set to use source config's working directory but the "
                                + "source config is a type that does not use a working directory script.");
                    }
                }
                // Else was it using the parent's?
                else if (isJobUsingParentWorkDir(wdJobTrace)) {
                    // Parent work dirs are stored paths that are already resolved, whereas the
                    // other branches return script text for resolveWorkDir.
                    Path parentWorkDir = getParentWorkDir();
                    if (parentWorkDir == null) {
                        log.warn("Job '" + jobTrace.getName() + "' set to use parent's working directory but the parent "
                                + "working directory could not be found.");
                    }
                    else {
                        workDir = parentWorkDir.getPathStr();
                    }
                }
            }
            else if (jobTrace instanceof VanillaJobTrace) {
                SourceConfig source = SourceConfigLookup.getCurrent();
                if (source != null && source instanceof WithWorkDirScript) {
                    WithWorkDirScript sourceWithWorkDir = (WithWorkDirScript) source;

                    WorkDirScript script = sourceWithWorkDir.getWorkDirScript();
                    if (script != null) {
                        workDir = script.getPathScript();
                    }
                }
            }

            return workDir;
        }
        finally {
            // Unbind only if we're the one who was bound.
            if (unbind) {
                StepExecutor.unbind();
            }
        }
    }

    private boolean isJobUsingSourceWorkDirScript(WorkflowDefinitionJobTrace wdJobTrace) {
        return wdJobTrace.getWorkflowDefinitionJobConfig().isJobUsingSourceWorkDirScript();
    }

    private boolean isJobUsingParentWorkDir(WorkflowDefinitionJobTrace wdJobTrace) {
        return wdJobTrace.getWorkflowDefinitionJobConfig().isJobUsingParentWorkDir();
    }

    private WorkDirScript getJobWorkDirScript(WorkflowDefinitionJobTrace wdJobTrace) {
        return wdJobTrace.getWorkflowDefinitionJobConfig().getJobWorkDirScript();
    }

    /**
     * Releases locks we have acquired and cancels pending lock requests.
     */
    protected void releaseLocks() {
        // The flags are cleared first, so the job counts as holding nothing even if one of the
        // calls below throws.
        isAgentAcquired = false;
        isWorkDirAcquired = false;
        isResourceAcquired = false;
        
        // Both lock managers are keyed here by the trace handle, not by getAcquirer's result,
        // which is the workflow case handle when the config locks for the workflow. In each
        // manager, pending requests are cancelled before held locks are released, so a request
        // cannot be granted after the release.
        AgentLockManagerWrapper lm = getAgentLockManager();
        ResourceLockManagerWrapper lockManager = LockManagerService.getResourceLockManager();

        Handle acquirerHandle = Handle.valueOf(jobTrace);

        log.info("Releasing current agent locks and cancelling pending requests");
        lm.cancelRequests(acquirerHandle);
        lm.releaseLocks(acquirerHandle);
        
        log.info("Releasing current resource locks and cancelling pending requests");
        lockManager.abortAcquirerWaitingForResourceGrants(acquirerHandle);
        lockManager.releaseAllResourceGrantsForAcquirer(acquirerHandle);

        // In case there's a weird mixture of old and new locks clean up the old ones too
        LockManager oldLockManager = LockManagerService.getLockManager();
        // The older lock manager is also cleared of waits and held locks for this trace.
        oldLockManager.abortAcquirerWaitingForLocks(jobTrace);

        for (Lock lock : oldLockManager.getAllLocksForLockAcquirer(jobTrace)) {
            lock.release();
        }
    }

    /**
     * Evaluates the job config's precondition script with the executor bound. Non-workflow traces
     * and missing or blank scripts pass. A result that is a Criteria must match the job config.
     * run turns a JobPreConditionException that reaches it into NOT_NEEDED.
     */
    protected void assertJobPreCondition() throws JobPreConditionException {
        StepExecutor.bind(this.getExecutor());
        try {
            if (jobTrace instanceof WorkflowDefinitionJobTrace) 
            {
                WorkflowDefinitionJobTrace wdJobTrace = (WorkflowDefinitionJobTrace) jobTrace;
                WorkflowDefinitionJobConfig jobConfig = wdJobTrace.getWorkflowDefinitionJobConfig();

                JobPreConditionScript script = jobConfig.getJobPreConditionScript();

                String scriptBody = (script == null)? null :script.getBody();
                String language = (script == null)? null :script.getLanguage();

                if (scriptBody == null || scriptBody.trim().length() == 0) {
                    log.info("no pre-condition script to assert");
                    return;
                }

                // Package names handed to ScriptEvaluator along with the body and language of the
                // script.
                String[] pkgs = new String[] {
                    "com.torrotix.anthill3.domain.jobconfig",
                    "com.torrotix.anthill3.domain.jobtrace",
                    "com.torrotix.anthill3.domain.jobtrace.buildlife",
                    "com.torrotix.anthill3.domain.script.job",
                    "com.torrotix.anthill3.runtime.scripting.helpers",
                    "com.torrotix.anthill3.services.jobs",
                    "com.torrotix.logic"
                };
                
                String runScript = script.getBody();
                if (log.isDebugEnabled()) {
                    log.debug("asserting pre-condition script: " + runScript);
                }
                Object scriptResult = ScriptEvaluator.evaluate( runScript, language, pkgs);

                // A null result only logs a warning and the job goes ahead, while any result other
                // than a Criteria fails the check.
                if (scriptResult == null) {
                    log.warn("pre-condition script returned no object");
                }
                else if (Criteria.class.isInstance(scriptResult)) {
                    Criteria<WorkflowDefinitionJobConfig> criteria = (Criteria<WorkflowDefinitionJobConfig>) scriptResult;
                    if (criteria.matches( jobConfig )) {
                        return;
                    }
                    else {
                        throw new JobPreConditionException(criteria.getResultMessage());
                    }
                }
                else {
                    throw new JobPreConditionException("Job Pre-Condition Script Returned Unexpected response: " + scriptResult);
                }
            }
        }
        catch (JobPreConditionException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            StepExecutor.unbind();
        }
    }

    /**
     * Lock requests for a job that locks for its workflow are made under the case handle, so the
     * locks can be held across jobs of that case. Without a case, or without that setting, the
     * trace handle is used.
     */
    public Handle getAcquirer() {
        if (lockAcquirer == null) {
            if (isLockForWorkflow()) {
                WorkflowCase workflowCase = getWorkflowCase();
                if (workflowCase != null) {
                    lockAcquirer = Handle.valueOf(workflowCase);
                }
                else {
                    lockAcquirer = Handle.valueOf(getJobTrace());
                }
            }
            else {
                lockAcquirer = Handle.valueOf(getJobTrace());
            }
        }

        return lockAcquirer;
    }

    /**
     * Handles a granted agent lock: it takes the agent from the lockable's handle, takes the work
     * dir from the granted directories, and reports to JobService. Any failure is reported as an
     * acquire failure, not thrown.
     */
    public void lockAcquired(AgentGrantedLock lock) {
        // Get the agentLockManager outside of the try so a failure to get one
        // stops execution here.
        getAgentLockManager();

        log.info("Lock acquired for job " + getJobTrace().getId());

        UnitOfWork uow = null;
        try {
            // Opens a unit of work only when the calling thread has none, and closes only the one
            // it opened itself.
            if (!UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.create(UserFactory.getSystemUser());
            }

            Handle agentHandle = (Handle) lock.getLockable().getLockableObject();
            Agent agent = (Agent) agentHandle.dereference();

            Set<String> directoriesAcquired = lock.getDirectories();
            // Only the first granted directory is kept; with a single requested directory, that is
            // the one requested. When no directories are granted, workDir keeps its earlier value.
            if (directoriesAcquired != null && !directoriesAcquired.isEmpty()) {
                workDir = directoriesAcquired.iterator().next();
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Acquired work dirs " + lock.getDirectories());
                log.debug("Acquired agent " + agent.getName());
            }

            JobService.getInstance().agentAcquired(this, agent);
        }
        catch (Exception e) {
            // JobService is told of the failure with the exception's message, which can be null.
            log.error(e.getMessage(), e);
            
            JobService.getInstance().agentAcquireFailure(this, e.getMessage());
            return;
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
    }

    /**
     * Each of these lock callbacks turns its outcome into an agentAcquireFailure with a fixed
     * reason. Only failureWaitingForLock adds the cause's message to it.
     */
    public void abortWaitingForLock(AgentMultiLockRequest request) {
        JobService.getInstance().agentAcquireFailure(this, "Aborted waiting for agent and/or work dir lock");
    }

    public void failureWaitingForLock(AgentMultiLockRequest request, Throwable cause) {
        JobService.getInstance().agentAcquireFailure(this, "Failed waiting for agent and/or work dir lock: " + cause.getMessage());
    }

    public void timeOutWaitingForLock() {
        JobService.getInstance().agentAcquireFailure(this, "Timed out waiting for agent and/or work dir lock");
    }

    public void deadlockWaitingForLock() {
        JobService.getInstance().agentAcquireFailure(this, "Deadlock occurred waiting for agent and/or work dir lock");
    }

    public void inactiveWaitingForLock() {
        JobService.getInstance().agentAcquireFailure(this, "Agent or agents are offline");
    }

    /**
     * Protected accessors, so subclasses can supply other lock managers; each call asks
     * LockManagerService again.
     */
    protected AgentLockManagerWrapper getAgentLockManager() {
        return LockManagerService.getAgentLockManager();
    }

    protected ResourceLockManagerWrapper getResourceLockManager() {
        ResourceLockManagerWrapper lockManager = LockManagerService.getResourceLockManager();
        return lockManager;
    }
    
    /**
     * Creates a new client for each call, using the cached factory.
     */
    protected FileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        FileServiceClientFactory factory = getFileServiceClientFactory();
        return factory.newFileServiceClient(endpoint);
    }

    /**
     * Synchronized, so concurrent callers share one lazily fetched registry instance.
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        if (serviceRegistry == null) {
            serviceRegistry = ServiceRegistry.getInstance();
        }

        return serviceRegistry;
    }

    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    protected synchronized FileServiceClientFactory getFileServiceClientFactory() {
        if (fileServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();

            // Looked up by this registry name on first use and then cached;
            // setFileServiceClientFactory, called beforehand, skips the lookup.
            String name = "FileServiceClientFactory";
            fileServiceClientFactory = (FileServiceClientFactory) registry.getService(name);
        }

        return fileServiceClientFactory;
    }

    protected synchronized void setFileServiceClientFactory(
        FileServiceClientFactory fileServiceClientFactory) {

        this.fileServiceClientFactory = fileServiceClientFactory;
    }
}
