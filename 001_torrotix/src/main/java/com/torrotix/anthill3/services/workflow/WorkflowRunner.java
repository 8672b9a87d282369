/*
 * Runs one workflow case in stages: run() loads the case from its handle, checks that required
 * request properties, a build life and an environment are present, marks the case QUEUED and asks
 * for resource locks without blocking. When the lock request resolves or fails, the callback hands
 * a Runnable to workflowService.completeLockAcquisition. That Runnable calls either
 * acquireLockSuccess, which builds and starts a JobGraph, or acquireLockFailure, which goes
 * through handleException. The fields wcase, aborted, suspended, complete, lock and jobGraph are
 * shared between these stages, suspend, abort and complete. The volatile runThread and
 * resourceLockDeferred let suspend and abort interrupt a working thread and cancel a pending lock
 * request. complete() works out the final status once, fails unfinished jobs, releases every lock
 * held for the case and sends a WorkflowEndEvent.
 */
package com.torrotix.anthill3.services.workflow;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.lock.LockableResourceFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.LockableResourceRef;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowProperty;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.locking.RequestPriority;
import com.torrotix.anthill3.persistence.Transaction;
import com.torrotix.anthill3.persistence.TransactionManager;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.services.jobs.JobException;
import com.torrotix.anthill3.services.jobs.JobGraph;
import com.torrotix.anthill3.services.jobs.JobStartedEvent;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.anthill3.services.lock.AbstractResourceGrant;
import com.torrotix.anthill3.services.lock.AgentLockManagerWrapper;
import com.torrotix.anthill3.services.lock.LockManagerService;
import com.torrotix.anthill3.services.lock.LockableResourceRequest;
import com.torrotix.anthill3.services.lock.RequestPriorityMapper;
import com.torrotix.anthill3.services.lock.ResourceLockManagerWrapper;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.util.concurrent.deferred.Deferred;
import com.torrotix.commons.util.concurrent.deferred.Deferreds;
import com.torrotix.commons.util.concurrent.deferred.Rejected;
import com.torrotix.commons.util.concurrent.deferred.Resolved;
import com.torrotix.commons.util.logging.LoggingContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

/**
 * Listens for JobStartedEvent so the first job start can move the case from WAITING_ON_AGENTS to
 * RUNNING.
 */
class WorkflowRunner implements Runnable, EventListener {
    final static Logger log = Logger.getLogger(WorkflowRunner.class.getName());

    /**
     * Retry limit passed to doTransaction when abort() writes the ABORTING status.
     */
    private static final int MAX_TRANSACTION_ATTEMPTS = 10;

    private final String name;

    private final Handle caseHandle;
    /**
     * Null until run() dereferences caseHandle. abort() and handleEvent() later replace it with a
     * reloaded copy.
     */
    WorkflowCase wcase = null;

    private final WorkflowExecutionParameters params;

    /**
     * Set while run, acquireLockSuccess or acquireLockFailure is executing and cleared in their
     * finally blocks. suspend and abort read it to interrupt that thread.
     */
    private volatile Thread runThread;
    /**
     * Pending lock request from run(). Both lock callbacks clear it before handing off, so a later
     * suspend or abort does not try to cancel a deferred that has already settled.
     */
    private volatile Deferred<?> resourceLockDeferred;

    /**
     * Set by abort(), by an aborted flag already stored on the case, or when the lock request is
     * interrupted or rejected. It decides whether run() and acquireLockSuccess start any jobs.
     */
    private boolean aborted = false;
    /**
     * Set only by suspend(). complete() checks it after aborted when it chooses the final status.
     */
    private boolean suspended = false;

    /**
     * Set once by complete(). After that, suspend, abort and a second complete only log a warning.
     */
    private boolean complete = false;

    /**
     * Grant from the resource lock manager, stored by the resolved callback in acquireLock. While
     * it is non-null, acquireLock reuses it instead of asking again.
     */
    private AbstractResourceGrant lock;

    /**
     * Created only in acquireLockSuccess when the case is not aborted, so it is null before locks
     * are granted. suspend, abort, prioritize and isJobRestartable check for null.
     */
    private JobGraph jobGraph;

    /**
     * Stays true until acquireLockSuccess closes it, which happens just before any override date
     * is copied onto the build life.
     */
    private boolean workspaceDateOverrideable = true;
    private Date overrideWorkspaceDate;

    private WorkflowServiceServer workflowService;

    /**
     * Each runner owns its own manager, and getTransactionManager returns it to abort().
     */
    private final TransactionManager txnMgr = new TransactionManager();

    /**
     * Without a name, the placeholder text is what gets appended to the worker thread's name.
     */
    public WorkflowRunner(Handle caseHandle, WorkflowExecutionParameters params,
            WorkflowServiceServer workflowService) {
        this.name = "[Unknown workflow]";
        this.caseHandle = caseHandle;
        this.params = params;
        this.workflowService = workflowService;
    }

    public WorkflowRunner(String name, Handle caseHandle, WorkflowExecutionParameters params,
            WorkflowServiceServer workflowService) {
        this.name = name;
        this.caseHandle = caseHandle;
        this.params = params;
        this.workflowService = workflowService;
    }

    synchronized WorkflowCase getWorkflowCase() {
        return wcase;
    }

    synchronized boolean isAborted() {
        return aborted;
    }

    JobGraph getJobGraph() {
        return jobGraph;
    }

    /**
     * Logs through WorkflowService's logger. The static log field of this class is used separately
     * in complete, handleEvent and the lock callbacks.
     */
    protected Logger getLogger() {
        return WorkflowService.log;
    }

    /**
     * @return the set workspace date, or null if one is not set.
     */
    protected Date getOverrideWorkspaceDate() {
        // Not synchronized itself. acquireLockSuccess reads it while holding this runner's
        // monitor.
        return overrideWorkspaceDate;
    }

    /**
     * Sets the workspace date override. Throws an IllegalStateException once the
     * workspace date has been made not overrideable.
     */
    protected synchronized void setOverrideWorkspaceDate(Date overrideWorkspaceDate) {
        // Once acquireLockSuccess has run, any later attempt to set a date fails here.
        if (!workspaceDateOverrideable) {
            throw new IllegalStateException("Workflow can not have its workspace date changed");
        }
        this.overrideWorkspaceDate = overrideWorkspaceDate;
    }

    /**
     * @return true if this workflow can have its workspace date set, false once it has been locked
     */
    protected boolean isWorkspaceDateOverrideable() {
        return workspaceDateOverrideable;
    }

    /**
     * Prevents the workspace date from being overridden from now on.
     */
    protected synchronized void setWorkspaceDateNotOverrideable() {
        workspaceDateOverrideable = false;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Records the thread so suspend and abort can interrupt it. The thread is renamed, for
        // example "pool-1: Deploy", and its old name is restored in the outer finally.
        final Thread thread = (runThread = Thread.currentThread());
        String threadName = thread.getName();
        try {
            thread.setName(threadName + ": " + name);
            BuildRequest request = null;
            UnitOfWork uow = null;
    
            // open logging context
            LoggingContext logContext = LoggingContext.openForWorkflow(caseHandle.getId());
            // The unit of work opened here runs as the system user and is closed in the inner
            // finally, whether the method succeeds or fails.
            try {
                uow = UnitOfWork.create(UserFactory.getSystemUser());
    
                List<LockableResourceRef> lockResRefList;
    
                // Loading and validating under the monitor keeps abort, suspend and prioritize
                // from seeing a half-loaded wcase.
                synchronized (this) {
                    // load the workflow case
                    wcase = (WorkflowCase) caseHandle.dereference();
                    // The lock references are read here so they are still available after the
                    // monitor is released and the lock request is built.
                    lockResRefList = wcase.getWorkflow().getLockableResourceRefs();
    
                    getLogger().debug("Workflow graph mapped " + caseHandle.getId());
    
                    // An abort already stored on the case becomes the runner's flag. Then no
                    // validation or lock request happens, and the unit of work is closed without a
                    // commit.
                    if (wcase.isAborted()) {
                        aborted = true;
                    }
    
                    if (!aborted) {
    
                        // An existing start date is kept; only a missing one is set to now.
                        if (wcase.getStartDate() == null) {
                            wcase.setStartDate(new Date());
                        }
    
                        request = wcase.getRequest();
    
                        // make sure we have everything required by the
                        // configuration
                        WorkflowProperty[] properties =
                                    wcase.getWorkflow().getPropertyArray();
                        StringBuffer message = new StringBuffer("");
                        // Collects every missing required property name. For example, required A
                        // with no value object and required B with a null value give the message
                        // "A, B".
                        for (WorkflowProperty property : properties) {
                            // see if the value is required and null
                            if (property.isRequired()
                                        && (request.getPropertyValue(property.getName()) == null
                                                || request.getPropertyValue(property.getName()).
                                                        getValue() == null)) {
                                if (message.length() > 0) {
                                    message.append(", ");
                                }
                                message.append(property.getName());
                            }
                        }
    
                        if (message.length() > 0) {
                            // Thrown exceptions reach the catch below, and handleException writes
                            // this message into the request's log.
                            throw new Exception("The following required properties were not found: "
                                        + message.toString());
                        }
    
                        // If lifecycle based, make sure our life cycle is legit
                        if (wcase.getWorkflow().getProject().isLifeCycleBased()
                                && wcase.getBuildLife() == null) {
                            throw new Exception("No Buildlife was found on which "
                                        + "to run this Workflow.");
                        }
    
                        // see if we have an environment
                        if (wcase.getServerGroup() == null && !wcase.getWorkflow().isHidden()) {
                            throw new Exception("No Environment was found in which "
                                        + "to run this Workflow. Please check that the "
                                        + "user who created the request has permission to"
                                        + " the Environment");
                        }
    
                        wcase.setStatus(WorkflowStatusEnum.QUEUED);
    
                        // Commits the QUEUED status, then detaches wcase and request so they can
                        // still be used after this unit of work closes and the lock callbacks run
                        // on another thread.
                        uow.commit();
                        wcase.separateFromCurrentUnitOfWork();
                        request.separateFromCurrentUnitOfWork();
                    } // aborted
                }
    
                // When the case was already aborted, no lock request is made and run() simply
                // ends.
                if (!aborted) {
                    // acquire lock
                    final BuildRequest finalRequest = request;
                    // The callbacks do not call acquireLockSuccess or acquireLockFailure directly.
                    // Each wraps the call in a Runnable and passes it to completeLockAcquisition,
                    // with the request captured as finalRequest.
                    resourceLockDeferred = acquireLock(lockResRefList, logContext)
                        .then(new Resolved<Object>() {
                            @Override
                            public void run(Object result) {
                                resourceLockDeferred = null;
                                workflowService.completeLockAcquisition(new Runnable() {
                                    public void run() {
                                        acquireLockSuccess(finalRequest);
                                    }
                                });
                            }
                        })
                        .fail(new Rejected() {
                            @Override
                            public void run(final Throwable cause) {
                                resourceLockDeferred = null;
                                workflowService.completeLockAcquisition(new Runnable() {
                                    public void run() {
                                        acquireLockFailure(finalRequest, cause);
                                    }
                                });
                            }
                        });
                }
            }
            catch (Throwable t) {
                // Catches both the validation exceptions above and failures from loading or from
                // acquireLock. request is still null if the failure came before it was read, and
                // uow is null if creating it failed.
                handleException(uow, request, t);
            }
            finally {
                // Closes the logging context and the unit of work. The case and request were
                // detached earlier on the success path.
                logContext.close();
                if (uow != null) {
                    uow.close();
                }
            }
        }
        finally {
            // Clears runThread so a later suspend or abort does not interrupt a thread that has
            // moved on to other work.
            runThread = null;
            thread.setName(threadName);
        }
    }

    /**
     * @return true if workflow locking is disabled, false otherwise.
     */
    protected boolean isWorkflowLockingDisabled() {
        // Reads a JVM system property on every call. It is true only when that property is set to
        // "true", ignoring case.
        return Boolean.getBoolean("com.torrotix.anthill3.services.workflow.workflowLockingDisabled");
    }

    /**
     * Requests the environment and resource locks of the workflow. The returned deferred
     * resolves once the locks are granted, and the grant is then kept by this runner.
     * @throws  Exception thrown if the thread is interrupted or the lock request fails.
     */
    protected Deferred<?> acquireLock(Collection<LockableResourceRef> lockResRefList,
            LoggingContext logContext)
            throws Exception {
        Deferred<?> result;
        // When locking is disabled, the request list is not built and the deferred resolves at
        // once with null.
        if (!isWorkflowLockingDisabled()) {
            List<LockableResourceRequest> requestList = new ArrayList<LockableResourceRequest>();

            ServerGroup env = getWorkflowCase().getServerGroup();

            final int envPermitCount;

            // An environment permit count of -1 asks for every permit, so the workflow uses the
            // environment alone; 1 lets it be shared.
            if (getWorkflowCase().getWorkflow().isExclusivelyLockingEnv()) {
                // obtain all permits to get exclusive lock on environment
                envPermitCount = -1;
            }
            else {
                // only need 1 permit to use the environment
                envPermitCount = 1;
            }

            // The environment resource is always added first, before any resource references of
            // the workflow.
            LockableResource envLockableResource =
                    LockableResourceFactory.getInstance().getOrCreateForEnvironment(env);
            requestList.add(new LockableResourceRequest(envLockableResource, envPermitCount));

            // bind a lookup context for the workflow case while the resource requests are built
            LookupContext context = new LookupContext(getWorkflowCase(), null);
            LookupContext.bind(context);
            // Unbinding happens in finally so the lookup context does not stay bound to the thread
            // if resolving a resource throws.
            try {
                // A null or empty list leaves only the environment request.
                if (lockResRefList != null && !lockResRefList.isEmpty()) {
                    for (LockableResourceRef lockResRef : lockResRefList) {
                        // Same rule as for the environment. For example, a shared environment plus
                        // references r1 (exclusive) and r2 give the requests (env, 1), (r1, -1),
                        // (r2, 1).
                        int resPermitCount = (lockResRef.isExclusive()) ? -1 : 1;

                        LockableResource lockableResource = lockResRef.getLockableResource();
                        requestList.add(new LockableResourceRequest(
                            lockableResource, resPermitCount));
                    }
                }
            }
            finally {
                LookupContext.unbind();
            }

            // A grant already held by this runner is returned as an already-resolved deferred, and
            // no new request is sent.
            if (lock == null) {
                // acquire locks
                try {
                    final ResourceLockManagerWrapper lockManager =
                            LockManagerService.getResourceLockManager();
                    // Asks for all resources at once, with the case as acquirer. On success the
                    // grant is stored in lock; on rejection the runner is marked aborted.
                    result = lockManager.acquireAllDeferred(getWorkflowCase(), requestList)
                        .then(new Resolved<AbstractResourceGrant>() {
                            @Override
                            public void run(AbstractResourceGrant result) {
                                Logger log = getLogger();
                                log.info("Workflow acquired " + result.getAllLockableResources().size() + " resources");

                                lock = result;
                            }
                        })
                        .fail(new Rejected() {
                            @Override
                            public void run(Throwable cause) {
                                aborted = true;
                            }
                        });
                }
                catch (InterruptedException e) {
                    aborted = true;
                    throw new Exception("Workflow was aborted waiting for resource lock");
                }
                catch (ExecutionException e) {
                    throw new Exception("Workflow failed to acquirer resource lock", e);
                }
            }
            else {
                // The existing grant is handed on unchanged.
                result = Deferreds.resolved(lock);
            }
        }
        else {
            // With locking disabled, the success callback still runs, but lock stays null.
            result = Deferreds.resolved(null);
        }
        return result;
    }

    /**
     * Releases all locks of the workflow being run.
     */
    private void releaseAllLocks() {
        // release resource locks
        ResourceLockManagerWrapper lockManager = LockManagerService.getResourceLockManager();
        // Waiting requests for the case handle are aborted before held grants are released, so
        // nothing stays pending or held for it.
        lockManager.abortAcquirerWaitingForResourceGrants(caseHandle);
        lockManager.releaseAllResourceGrantsForAcquirer(caseHandle);

        // release agent locks
        AgentLockManagerWrapper agentLockManager = LockManagerService.getAgentLockManager();
        // The agent lock manager may be absent, and then only resource locks and the older locks
        // are released.
        if (agentLockManager != null) {
            agentLockManager.cancelRequests(caseHandle);
            agentLockManager.releaseLocks(caseHandle);
        }

        // release all remaining locks...
        LockManager oldLockManager = LockManagerService.getLockManager();
        // The older lock manager is keyed by the case object itself, not by its handle.
        oldLockManager.abortAcquirerWaitingForLocks(wcase);
        for (Lock lock : oldLockManager.getAllLocksForLockAcquirer(wcase)) {
            lock.release();
        }
    }

    /**
     * Unlike abort, this method is not synchronized. The flag is set before persisting, so the
     * runner counts as suspended even if saving the status fails.
     */
    public void suspend() {
        if (!suspended && !complete) {
            suspended = true;

            getLogger().info("Suspending workflow " + wcase.getId());
            // Uses the caller's current unit of work for the user and the commit, so the calling
            // thread must already have one open.
            User user = UnitOfWork.getCurrent().getUser();

            // For case 12 and user "ops" with id 3, this gives "Workflow (12) Suspended by User
            // ops (3)".
            String suspendMsgFmt = "Workflow (%d) Suspended by User %s (%d)";
            String suspendMsg = String.format(suspendMsgFmt, wcase.getId(), user.getName(), user.getId());
            try {
                wcase.getRequest().logMessage(suspendMsg);
                wcase.getRequest().setDirty();
                wcase.setStatus(WorkflowStatusEnum.SUSPENDING);
                wcase.store();

                // Commits the message and the SUSPENDING status, then detaches the case and
                // request from the caller's unit of work.
                UnitOfWork.getCurrent().commit();
                wcase.separateFromCurrentUnitOfWork();
                wcase.getRequest().separateFromCurrentUnitOfWork();
            }
            catch (PersistenceException e) {
                // The error is only logged; the job graph, thread interrupt and cancel steps below
                // still run.
                getLogger().error("Error updating workflow status to Suspending!", e);
            }

            // Also writes the message under the case's own logging context.
            LoggingContext logContext = LoggingContext.open(wcase);
            try {
                getLogger().info(suspendMsg);
            } finally {
                logContext.close();
            }

            if (jobGraph != null) {
                jobGraph.suspend();
            }

            // interrupt the run thread
            Thread runThread = this.runThread;
            if (runThread != null) {
                runThread.interrupt();
            }

            // cancel resource lock deferred
            Deferred<?> deferred = resourceLockDeferred;
            if (deferred != null) {
                deferred.cancel(true);
            }
        }
        else if (complete) {
            getLogger().warn("Attempt to suspend already completed workflow "
                        + wcase.getId());
        }
        else {
            getLogger().warn("Attempt to suspend already suspended workflow "
                        + wcase.getId());
        }
    }

    /**
     * Aborts a workflow.
     */
    public synchronized void abort() {
        if (!aborted && !complete) {
            aborted = true;
            getLogger().info("Aborting workflow " + wcase.getId());

            try {
                // The change is retried up to MAX_TRANSACTION_ATTEMPTS times. Each attempt reloads
                // the case into that transaction's unit of work before logging the message and
                // setting ABORTING.
                getTransactionManager().doTransaction(MAX_TRANSACTION_ATTEMPTS, new Transaction() {
                    @Override
                    public void run() throws PersistenceException {
                        UnitOfWork uow = UnitOfWork.getCurrent();
                        final WorkflowCase localWcase = uow.reload(wcase);
                        BuildRequest localRequest = localWcase.getRequest();
                        User user = UnitOfWork.getCurrent().getUser();
                        localRequest.logMessage("Workflow Aborted by User " + user
                                + " (" + user.getId() + ")");
                        localRequest.setDirty();
                        localWcase.setStatus(WorkflowStatusEnum.ABORTING);
                    }
                });

                // Reloads into the caller's current unit of work so wcase shows the ABORTING
                // status just committed.
                wcase = UnitOfWork.getCurrent().reload(wcase);
            }
            catch (PersistenceException e) {
                // A failed status update is only logged; the job graph abort, interrupt and cancel
                // below still happen.
                getLogger().error("Error updating workflow status to Aborting!", e);
            }

            if (jobGraph != null) {
                jobGraph.abort();
            }

            // interrupt the run thread
            Thread runThread = this.runThread;
            if (runThread != null) {
                runThread.interrupt();
            }

            // cancel resource lock deferred
            Deferred<?> deferred = resourceLockDeferred;
            if (deferred != null) {
                deferred.cancel(true);
            }
        }
        else if (complete) {
            getLogger().warn("Attempt to abort already completed workflow " + wcase.getId());
        }
        else {
            getLogger().warn("Attempt to abort already aborted workflow " + wcase.getId());
        }
    }

    /**
     * Runs once per runner. The listener is removed first so no JobStartedEvent can change the
     * status after the final one is chosen.
     */
    protected synchronized void complete(WorkflowCase workflowCase) {
        if (!complete) {
            complete = true;
            EventService.getInstance().removeEventListener(this);

            // This time is used to fill missing job trace dates. The case's own end date is taken
            // again a moment later.
            final Date endDate = new Date();
            UnitOfWork uow = null;

            try {
                uow = UnitOfWork.create(UserFactory.getSystemUser());

                // Evicting the handle and dereferencing again loads a fresh copy from the store
                // instead of the cached object.
                Handle handle = Handle.valueOf(workflowCase);
                UnitOfWork.getCurrent().evict(handle);
                workflowCase = (WorkflowCase) handle.dereference();

                // The status is chosen in this order: aborted flag, suspended flag, a job aborted
                // or timed out, a job failed, a job warned, no successful job, otherwise COMPLETE.
                // For example, one warned job plus one failed job gives FAILED.
                WorkflowStatusEnum workflowStatus = WorkflowStatusEnum.COMPLETE;
                LoggingContext logContext = LoggingContext.open(workflowCase);
                try {
                    if (aborted) {
                        workflowStatus = WorkflowStatusEnum.ABORTED;
                        log.error("Workflow status set to " + workflowStatus
                                        + " because it has been aborted.");
                    }
                    else if (suspended) {
                        workflowStatus = WorkflowStatusEnum.SUSPENDED;
                        log.error("Workflow status set to " + workflowStatus
                                        + " because was marked as suspending.");
                    }
                    else if (workflowCase.hadJobAbortedOrTimedOut()) {
                        workflowStatus = WorkflowStatusEnum.ABORTED;
                        log.error("Workflow status set to " + workflowStatus
                                        + " because one or more jobs have"
                                        + " aborted or timed out.");
                    }
                    else if (workflowCase.hadJobFailed()) {
                        workflowStatus = WorkflowStatusEnum.FAILED;
                        log.error("Workflow status set to " + workflowStatus
                                        + " because one or more jobs have failed.");
                    }
                    else if (workflowCase.hadJobWarned()) {
                        workflowStatus = WorkflowStatusEnum.COMPLETE_WARN;
                    }
                    else if (!workflowCase.hadJobSuccess()) {
                        workflowStatus = WorkflowStatusEnum.FAILED;
                        log.error("Workflow status set to " + workflowStatus
                                        + " because no jobs were successful.");
                    }

                    log.info("Setting workflow status to " + workflowStatus);
                }
                finally {
                    logContext.close();
                }
                // The status must be set before cleanupJobStatusesAndLocks, which reads it to
                // decide whether to clean up.
                workflowCase.setStatus(workflowStatus);
                workflowCase.setEndDate(new Date());

                // Go clean up all of the jobs left over in a waiting state
                cleanupJobStatusesAndLocks(workflowCase, endDate);

                // Cleanup locks.
                releaseAllLocks();

                // Commits the status, end date and job trace changes in one unit of work.
                uow.commit();
            }
            catch (Throwable t) {
                // Any failure is reported to ExceptionService instead of being thrown. The finally
                // still closes the unit of work and sends the end event.
                ExceptionService.getInstance().handleSystemException(t);
            }
            finally {
                if (uow != null) {
                    uow.close();
                }

                // The end event is sent even when completing failed, carrying whichever case
                // object was current.
                EventService.getInstance().sendEvent(
                            new WorkflowEndEvent(workflowCase));
            }
        }
        else {
            getLogger().warn("Attempt to complete already completed workflow " + wcase.getId());
        }
    }

    /**
     * Clean up the job statuses and locks when a problem occurs
     */
    protected void cleanupJobStatusesAndLocks(WorkflowCase workflowCase, final Date endDate) {
        // Reads the status that complete() has just set.
        final WorkflowStatusEnum status = workflowCase.getStatus();

        // Only a finished, unsuccessful status goes on. A status that is not done, or a successful
        // one, leaves the job traces as they are.
        if (!status.isDone() || status.isSuccess()) {
            return;
        }

        JobTrace[] jobTraceArray = workflowCase.getJobTraceArray();

        // A case with no job trace array has nothing to clean up.
        if (jobTraceArray == null) {
            return;
        }
        // We have a non-success completion, so go clean up all of the jobs left over in a waiting state
        ResourceLockManagerWrapper resourceLockManager = LockManagerService.getResourceLockManager();
        AgentLockManagerWrapper agentLockManager = LockManagerService.getAgentLockManager();

        for (JobTrace jobTrace : jobTraceArray) {
            JobStatusEnum jobStatus = jobTrace.getStatus();
            // Jobs with no status or an unfinished status are marked FAILED, so none stays waiting
            // after the workflow ends.
            if (jobStatus == null || !jobStatus.isDone()) {
                // if the job is not done, set it done
                jobTrace.setStatus(JobStatusEnum.FAILED);
            }

            // Missing start and end dates are both set to the completion time, so a job that never
            // started shows zero duration.
            if (jobTrace.getStartDate() == null) {
                jobTrace.setStartDate(endDate);
            }
            if (jobTrace.getEndDate() == null) {
                jobTrace.setEndDate(endDate);
            }

            // Each job trace is its own lock acquirer, separate from the case, so its agent and
            // resource locks are released here instead of in releaseAllLocks.
            Handle acquirerHandle = Handle.valueOf(jobTrace);
            if (agentLockManager != null) {
                agentLockManager.cancelRequests(acquirerHandle);
                agentLockManager.releaseLocks(acquirerHandle);
            }

            resourceLockManager.abortAcquirerWaitingForResourceGrants(acquirerHandle);
            resourceLockManager.releaseAllResourceGrantsForAcquirer(acquirerHandle);
        }
    }

    public synchronized void prioritize(WorkflowPriorityEnum priority) {
        try {
            // Maps the priority id to the lock managers' base priority.
            RequestPriorityMapper priorityMapper = new RequestPriorityMapper();
            RequestPriority.BasePriority basePriority = priorityMapper.getBasePriority(priority.getId());

            AgentLockManagerWrapper agentLockManagerWrapper = LockManagerService.getAgentLockManager();
            ResourceLockManagerWrapper resourceLockManagerWrapper = LockManagerService.getResourceLockManager();

            // lock the workflow case before touching the lock managers
            UnitOfWork.getCurrent().lockAndReload(wcase);
            // The new priority is set on the case after the locking reload, so it is stored in the
            // same commit as the lock manager updates.
            wcase.setPriority(priority);
            
            // Pending requests are keyed by the case handle, the same key that releaseAllLocks
            // uses.
            Handle acquirer = Handle.valueOf(wcase);
            if (agentLockManagerWrapper != null) {
                agentLockManagerWrapper.setRequestPriority(acquirer, basePriority);
            }
            resourceLockManagerWrapper.setRequestPriority(acquirer, basePriority);

            // Commits in the caller's current unit of work and then detaches the case from it.
            UnitOfWork.getCurrent().commit();
            wcase.separateFromCurrentUnitOfWork();

            // Jobs get the new priority only if the graph exists; before locks are granted, only
            // the case and the workflow's lock requests change.
            if (jobGraph != null) {
                jobGraph.prioritize(priority);
            }
        }
        catch (PersistenceException e) {
            // On failure the caller's unit of work is cancelled, and the exception is thrown
            // unchecked. If cancelling also fails, that second exception is thrown instead.
            try {
                UnitOfWork.getCurrent().cancel();
            }
            catch (PersistenceException e2) {
                throw new PersistenceRuntimeException(e2);
            }

            throw new PersistenceRuntimeException(e);
        }
    }

    /*
     * Used to determine if a control jobtrace is restartable
     */
    public synchronized boolean isJobRestartable(WorkflowDefinitionJobTrace jobTrace) {
        // A control job counts as not restartable until acquireLockSuccess has created the job
        // graph.
        JobGraph jobGraph = getJobGraph();
        boolean restartable =  (jobGraph == null) ? false : getJobGraph().isJobRestartable(jobTrace);
        return restartable;
    }

    /**
     * Attempts to restart the specific job as well as any jobs which might be dependent
     * on the outcome of the now restartable job
     *
     * @param jobTrace
     * @throws PersistenceException
     * @throws RequiredAgentOfflineException
     * @throws JobException
     */
    public synchronized void restartJob(WorkflowDefinitionJobTrace jobTrace, JobRestartConfig config)
            throws PersistenceException, RequiredAgentOfflineException, JobException {
        // Needs the job graph that acquireLockSuccess creates; before that, getJobGraph returns
        // null.
        getJobGraph().restartJob(jobTrace, config);
    }

    /**
     * Invoked when an event is occurred. All events passed to this method need to be tester
     * in order to use the correct event logic.
     *
     * @param event The event that is occurred.
     */
    public void handleEvent(EventObject event) {
        // getEventClass limits registration to JobStartedEvent, and this check handles only that
        // type.
        if (event instanceof JobStartedEvent) {
            JobStartedEvent jobStartedEvent = (JobStartedEvent)event;
            // Only the first job start after WAITING_ON_AGENTS changes the status. Once the case
            // is RUNNING, later starts are ignored.
            if (WorkflowStatusEnum.WAITING_ON_AGENTS.equals(wcase.getStatus())) {
                UnitOfWork uow = null;
                try {
                    uow = UnitOfWork.create(UserFactory.getSystemUser());

                    // Because getCriteria gives no criteria, filtering happens here: starts of
                    // jobs from other cases are skipped.
                    if (caseHandle.equals(jobStartedEvent.getJob().getWorkflowCaseHandle())) {
                        // a job in this workflow has started
                        synchronized (this) {
                            wcase.setStatus(WorkflowStatusEnum.RUNNING);
                            wcase.store();
                            try {
                                UnitOfWork.getCurrent().commit();
                            }
                            catch (PersistenceException e) {
                                // After a failed commit the case is evicted and reloaded so wcase
                                // does not keep the uncommitted RUNNING status. The rethrown
                                // exception is logged by the outer catch.
                                UnitOfWork.getCurrent().evict(wcase);
                                wcase = (WorkflowCase) Handle.valueOf(wcase).dereference();
                                // rethrown as a runtime exception, logged below
                                throw new PersistenceRuntimeException(e);
                            }
                            finally {
                                // Detaches whichever wcase is current, the committed one or the
                                // reloaded one.
                                wcase.separateFromCurrentUnitOfWork();
                                wcase.getRequest().separateFromCurrentUnitOfWork();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    log.error("Error handling JobStartedEvent event", e);
                }
                finally {
                    if (uow != null) {
                        uow.close();
                    }
                }
            }
        }
    }

    /**
     * Returns the criteria used to match events; this listener has none.
     *
     * @return null
     */
    public Criteria[] getCriteria() {
        // No criteria are given; events are matched by the case handle check in handleEvent.
        return null;
    }

    /**
     * Returns the Class that represents what this event listener is interested in.
     *
     * @return the Class that represents what this event listener is interested in
     */
    public Class getEventClass() {
        return JobStartedEvent.class;
    }

    /**
     * Runs through the Runnable passed to completeLockAcquisition once the lock deferred resolves,
     * and uses the same thread naming and runThread tracking as run().
     */
    private void acquireLockSuccess(BuildRequest request) {
        try {
            final Thread thread = (runThread = Thread.currentThread());
            String threadName = thread.getName();
            try {
                thread.setName(threadName + ": " + name);
                LoggingContext logContext = LoggingContext.openForWorkflow(caseHandle.getId());
                // If creating the unit of work throws PersistenceException, the outer catch logs
                // it and no jobs start.
                UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());

                try {
                    synchronized (this) {
                        // The workspace date is closed even when the case was aborted while
                        // waiting for locks.
                        setWorkspaceDateNotOverrideable();

                        if (getOverrideWorkspaceDate() != null) {
                            /*
                             * An override workspace date was set before running the workflow,
                             * so it is used as the build life's actualWorkspaceDate.
                             */
                            wcase.getBuildLife().setActualWorkspaceDate(getOverrideWorkspaceDate());
                        }

                        // aborted may have been set by abort() or a lock rejection while the
                        // request was pending.
                        if (!aborted) {
                            wcase.setStatus(WorkflowStatusEnum.WAITING_ON_AGENTS);

                            // The graph is built from the case and the execution parameters before
                            // the WAITING_ON_AGENTS status is committed.
                            jobGraph = new JobGraph(wcase, params);
                            uow.commit();
                            // The runner registers as a listener before runJobs, so a job that
                            // starts right away still moves the case to RUNNING.
                            wcase.separateFromCurrentUnitOfWork();

                            // listen for job starts to mark the workflow as running
                            EventService.getInstance().registerEventListener(this);

                            // run jobs
                            jobGraph.runJobs();
                        } else {
                            // An abort that came while waiting for locks ends the case here as
                            // ABORTED, with an end date and its locks released.
                            Date abortedDate = new Date();
                            wcase.setStatus(WorkflowStatusEnum.ABORTED);
                            getLogger().debug("Set workflow status to aborted");
                            wcase.setEndDate(abortedDate);
                            // Cleanup locks.
                            releaseAllLocks();
                            uow.commit();
                            wcase.separateFromCurrentUnitOfWork();
                        }
                    }
                }
                catch (Throwable t) {
                    // Failures while building or starting the job graph go through the same
                    // cleanup as validation failures in run().
                    handleException(uow, request, t);
                }
                finally {
                    logContext.close();
                    if (uow != null) {
                        uow.close();
                    }
                }
            }
            finally {
                runThread = null;
                thread.setName(threadName);
            }
        }
        catch (PersistenceException e) {
            WorkflowRunner.log.error(e.getMessage(), e);
        }
    }

   /**
    * Runs through the Runnable passed to completeLockAcquisition when the lock deferred is
    * rejected. The rejection cause is handed to handleException under a fresh system unit of work.
    */
   private void acquireLockFailure(BuildRequest request, Throwable cause) {
       try {
           Thread thread = (runThread = Thread.currentThread());
           String threadName = thread.getName();
           try {
               thread.setName(threadName + ": " + name);
               LoggingContext logContext = LoggingContext.openForWorkflow(caseHandle.getId());
               UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());

               try {
                   handleException(uow, request, cause);
               }
               finally {
                   logContext.close();
                   if (uow != null) {
                       uow.close();
                   }
               }
           }
           finally {
               runThread = null;
               thread.setName(threadName);
           }
       }
       catch (PersistenceException e) {
           // Only a PersistenceException from creating the unit of work reaches this catch, and it
           // is only logged.
           WorkflowRunner.log.error(e.getMessage(), e);
       }
   }

    /**
     * Reports the failure, releases every lock of the case, writes the failure message into the
     * request and then passes the case to WorkflowService.completeWorkflow. For example, a missing
     * property A logs "The following required properties were not found: A" on the request.
     */
    private void handleException(UnitOfWork uow, BuildRequest request, Throwable t) {
        ExceptionService.getInstance().handleSystemException(t);
        synchronized (this) {
            // Cleanup locks.
            releaseAllLocks();

        }

        // request is null when the failure happened before run() read it, and then nothing is
        // written to the request.
        if (request != null) {
            request.logMessage(t.getMessage());
            request.setDirty();
            if (uow != null) {
                try {
                    // A failed commit is ignored so the lock release above and the completion
                    // below still go ahead.
                    uow.commit();
                }
                catch (PersistenceException e) {
                    // commit failures are ignored here
                }
            }
            request.separateFromCurrentUnitOfWork();
        }

        synchronized (this) {
            // wcase is null when loading the case failed, and then completeWorkflow is not called.
            if (wcase != null) {
                wcase.separateFromCurrentUnitOfWork();
                WorkflowService.getInstance().completeWorkflow(wcase);
            }
        }
    }

    /**
     * abort() runs its retrying transaction through this manager.
     */
    protected TransactionManager getTransactionManager() {
        return txnMgr;
    }
}
