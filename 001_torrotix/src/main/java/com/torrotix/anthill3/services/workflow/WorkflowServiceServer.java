package com.torrotix.anthill3.services.workflow;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.jobs.JobException;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.anthill3.services.lock.AgentLockManagerWrapper;
import com.torrotix.anthill3.services.lock.LockManagerService;
import com.torrotix.anthill3.services.scheduler.Scheduler;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.concurrent.PoolExecutor;
import com.torrotix.commons.util.logging.LoggingContext;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs and manages all running workflows.
 */
public class WorkflowServiceServer extends WorkflowService {


    /**
     * These properties are read once, in the constructor. Changing them later has no effect on the
     * pool.
     */
    public static final String MIN_THREADS_PROPERTY = WorkflowService.class.getName() + ".minThreads";
    public static final int MIN_THREADS_DEFAULT = 1;

    public static final String MAX_THREADS_PROPERTY = WorkflowService.class.getName() + ".maxThreads";
    public static final int MAX_THREADS_DEFAULT = Integer.MAX_VALUE;

    public static final String PRESTART_THREADS_PROPERTY = WorkflowService.class.getName() + ".prestartThreads";
    public static final boolean PRESTART_THREADS_DEFAULT = false;

    /**
     * Runs workflow runners, completion tasks and lock-acquisition callbacks.
     */
    private final PoolExecutor threadPool;

    // use a synchronized map, keyed by workflow case id
    private final Map<Long,WorkflowRunner> runnerMap;

    /**
     * Written in synchronized shutdown and read by synchronized start, so a start either finishes
     * registering a runner or sees the service as shut down.
     */
    private boolean isShutdown = false;


    public WorkflowServiceServer() {
        runnerMap = Collections.synchronizedMap(new HashMap<Long,WorkflowRunner>());

        // Integer.getInteger falls back to the default when the property is missing or not a valid
        // integer.
        int minThreads = Integer.getInteger(MIN_THREADS_PROPERTY, MIN_THREADS_DEFAULT);
        int maxThreads = Integer.getInteger(MAX_THREADS_PROPERTY, MAX_THREADS_DEFAULT);
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; any
        // other value leaves threads unstarted.
        boolean prestartThreads = Boolean.getBoolean(PRESTART_THREADS_PROPERTY);

        NamedThreadFactory threadFactory = new NamedThreadFactory("WorkflowThread", NamedThreadFactory.ThreadMode.DAEMON);
        // Threads above the core count are dropped after 60 seconds idle.
        threadPool = new PoolExecutor(minThreads, maxThreads, 60, TimeUnit.SECONDS, threadFactory);
        if(prestartThreads) {
            threadPool.prestartAllCoreThreads();
        }
    }

    public boolean isShutdown() {
        return isShutdown;
    }

    /**
     * Recovering the workflow runtime information so that any workflows that
     * were running before shutting down will begin execution for the next server
     * session.
     *
     */
    public void recover() {
        // While the server is administratively locked, recovery is neither initialised nor
        // scheduled. Interrupted workflows stay as they are until recover is called again.
        if (isServerInAdministrativeLock()) {
            log.warn("Skipping workflow recovery because the server is in a administrative lock.");
        }
        else {
            WorkflowRecoveryRunnable recovery = new WorkflowRecoveryRunnable(this);

            try {
                // A failure in init or in scheduling is only logged, and recover returns normally
                // either way.
                recovery.init();

                try {
                    // Recovery runs one minute after this call, e.g. a call at 12:00 runs it at
                    // 12:01.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.MINUTE, 1);
                    Scheduler.getInstance().addOneTimeEvent("Workflow Recovery", recovery, cal.getTime());
                } catch (Exception e) {
                    log.error("Recovery failed to run: " + e.getMessage(), e);
                }
            } catch (PersistenceException e) {
                log.error("Recovery failed to run: " + e.getMessage(), e);
            }
        }
    }


    public void start(WorkflowCase workflowCase) {
        start(workflowCase.getProjectAndWorkflowName(), workflowCase, new WorkflowExecutionParameters());
    }

    public void start(WorkflowCase workflowCase, WorkflowExecutionParameters executionParams) {
        // Passes a Handle straight to the protected overload, with the case's own project and
        // workflow name.
        start(workflowCase.getProjectAndWorkflowName(), new Handle(workflowCase), executionParams);
    }

    public void start(String projName, WorkflowCase wcase) {
        start(projName, wcase, new WorkflowExecutionParameters());
    }

    public void start(String projName, WorkflowCase wcase, WorkflowExecutionParameters executionParameters) {
        start(projName, new Handle(wcase), executionParameters);
    }


    protected void start(Handle workflowCaseHandle, WorkflowExecutionParameters executionParameters) {
        // Placeholder label for callers that have only a handle.
        start("[Unknown workflow]", workflowCaseHandle, executionParameters);
    }

    /**
     * Synchronized on this so the shutdown check and the runner registration cannot interleave
     * with shutdown or the prioritize completion check.
     */
    protected synchronized void start(String projectAndWorkflowName, Handle workflowCaseHandle,
            WorkflowExecutionParameters executionParameters) {
        if (isShutdown()) {
            throw new RuntimeException("Unable to start workflow, workflow service is shutdown.");
        }

        synchronized (runnerMap) {
            // The get and put under the map's lock make registration atomic per case id. A second
            // start for a case that already has a runner is silently ignored, and its parameters
            // are dropped.
            if(runnerMap.get(workflowCaseHandle.getId()) == null) {
                WorkflowRunner runner = new WorkflowRunner(
                        projectAndWorkflowName, workflowCaseHandle, executionParameters, this);
                // Registered before it is handed to the pool, so abort, suspend and prioritize can
                // find the runner as soon as it starts.
                runnerMap.put(workflowCaseHandle.getId(), runner);
                threadPool.execute(runner);
            }
        }
    }

    /**
     * Aborts the given workflow.
     *
     * @param wcase
     */
    public void abort(WorkflowCase wcase) {
        // The permission check comes before the status check, so a caller without permission gets
        // an exception even when abort would do nothing.
        wcase.assertAbortOrSuspendPermission();

        // ok to abort a running, queued, or waiting on agents workflow
        if(WorkflowStatusEnum.RUNNING.equals(wcase.getStatus())
                || WorkflowStatusEnum.QUEUED.equals(wcase.getStatus())
                    || WorkflowStatusEnum.WAITING_ON_AGENTS.equals(wcase.getStatus())) {

            log.info("Aborting Workflow " + wcase.getId());

            WorkflowRunner runner = getRunner(wcase.getId());
            if (runner != null) {
                runner.abort();
            }
            else {
                // A case in an abortable status with no runner here is finished directly, without
                // a runner.
                abortNonRunningWorkflow(wcase);
            }
        }
    }

    /**
     * Finalizes status, etc. in a {@link WorkflowCase} for abortion of the case. This should only be called
     * when the workflow is not actively running (not using a {@link WorkflowRunner} instance)
     *
     * @param wcase
     */
    private void abortNonRunningWorkflow(WorkflowCase wcase) {
        // Requires a current UnitOfWork that has a user.
        User currentUser = UnitOfWork.getCurrent().getUser();

        wcase.getRequest().logMessage("Workflow Aborted by User "
                + currentUser + " (" + currentUser.getId() + ")");
        wcase.getRequest().setDirty();

        // The workflow has no runner, so abort the jobs and remove the locks here.
        wcase.setStatus(WorkflowStatusEnum.ABORTED);
        wcase.setEndDate(new Date());

        JobTrace[] jobs = wcase.getJobTraceArray();
        // A null job array is treated as no jobs.
        for (int j = 0; jobs != null && j < jobs.length; j++) {
            abortJobTrace(jobs[j]);

            // Cancel and unlock any of the agent locks that may have been set.
            removeLocks(Handle.valueOf(jobs[j]));
        }
        // The case's own lock requests and locks are removed after those of its jobs.
        removeLocks(Handle.valueOf(wcase));
    }

    /**
     * Forces the given workflow, along with any jobs and locks to be aborted if
     * the workflow is waiting for agents to reconnect.
     *
     * @param wcase
     */
    public void forceAbort(WorkflowCase wcase) {
        // Throws on missing permission before the status is checked. Any status other than
        // ABORTING makes this a no-op.
        wcase.assertAbortOrSuspendPermission();

        // Can only force abort a workflow with an aborting status
        if(WorkflowStatusEnum.ABORTING.equals(wcase.getStatus())) {

            User currentUser = UnitOfWork.getCurrent().getUser();

            wcase.getRequest().logMessage("Force Aborting Workflow by User "
                    + currentUser + " (" + currentUser.getId() + ")");
            wcase.getRequest().setDirty();

            wcase.setStatus(WorkflowStatusEnum.ABORTED);
            wcase.setEndDate(new Date());

            JobTrace[] jobs = wcase.getJobTraceArray();
            for (int j = 0; jobs != null && j < jobs.length; j++) {
                // if the status is waiting on agents, only cancel the lock
                // requests for the job and keep previously allocated locks
                if(JobStatusEnum.WAITING_ON_AGENTS.equals(jobs[j].getStatus())) {
                    // cancel any requests that do not yet have locks
                    getAgentLockManager().cancelRequests(Handle.valueOf(jobs[j]));
                }
                else {
                    // otherwise cancel requests and release all locks of the job
                    removeLocks(Handle.valueOf(jobs[j]));
                }

                abortJobTrace(jobs[j]);
            }

            // remove the locks held or requested by the workflow case itself
            removeLocks(Handle.valueOf(wcase));

            // Send a workflow end event with the ABORTED status.
            EventService.getInstance().sendEvent(new WorkflowEndEvent(wcase));
        }
    }

    /**
     * Only entries that are not done are set to ABORTED, and a null status counts as not done.
     * Steps and commands are visited only under a job or step that was not already done.
     */
    void abortJobTrace(JobTrace job) {
        // set the statuses to aborted if they are not currently done
        if (job.getStatus() == null || !job.getStatus().isDone()) {

            job.setStatus(JobStatusEnum.ABORTED);

            StepTrace[] steps = job.getStepTraceArray();
            for (int k = 0; steps != null && k < steps.length; k++) {
                if (steps[k].getStatus() == null || !steps[k].getStatus().isDone()) {
                    steps[k].setStatus(JobStatusEnum.ABORTED);

                    CommandTrace[] commands = steps[k].getCommandTraceArray();
                    for (int l = 0; commands != null && l < commands.length; l++) {
                        if (commands[l].getStatus() == null || !commands[l].getStatus().isDone()) {
                            commands[l].setStatus(JobStatusEnum.ABORTED);
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases each job's locks, then the case's own.
     */
    protected void removeWorkflowAndJobLocks(WorkflowCase wcase) {
        JobTrace[] jobs = wcase.getJobTraceArray();
        for (JobTrace job : jobs) {
            removeLocks(Handle.valueOf(job));
        }
        removeLocks(Handle.valueOf(wcase));
    }

    /**
     * Pending requests are cancelled before held locks are released, so no request of this
     * acquirer is still waiting once its locks are gone.
     */
    protected void removeLocks(Handle acquirer) {
        AgentLockManagerWrapper lm = getAgentLockManager();
        lm.cancelRequests(acquirer);
        lm.releaseLocks(acquirer);
    }

    protected AgentLockManagerWrapper getAgentLockManager() {
        return LockManagerService.getAgentLockManager();
    }


    /**
     * Prioritizes the given workflow.
     *
     * @param wcase
     */
    public void prioritize(WorkflowCase wcase, WorkflowPriorityEnum priority) {
        // The permission check runs even when the priority is unchanged. Asking for the current
        // priority does nothing else.
        wcase.assertPrioritizationPermission();

        if ( !priority.equals(wcase.getPriority()) ) {
            prioritize(wcase.getId(), priority);
        }
    }


    /**
     * Prioritizes the given workflow.
     *
     * @param wcaseId
     * @param priority
     */
    protected void prioritize(Long wcaseId, WorkflowPriorityEnum priority) {
        log.info("Prioritizing Workflow " + wcaseId + " to " + priority.getName());

        WorkflowRunner runner = getRunner( wcaseId );
        // Prioritizing works only for cases that have a runner registered in this service.
        if ( runner == null ) {
            throw new IllegalStateException("Unable to find the running workflow requested to prioritize");
        }

        // hold the monitor during the completion check
        synchronized (this) {
            // Throws if the case's status is null.
            if (runner.getWorkflowCase().getStatus().isDone()) {
                throw new IllegalStateException("Unable to prioritize a workflow that is completed");
            }
        }

        // Called outside the monitor, so the status can change between the check and this call.
        runner.prioritize(priority);
    }


    /**
     * Suspend the specified workflow instance.
     *
     * @param caseId
     */
    protected void suspend(Long caseId) {
        log.info("Suspending Workflow " + caseId);

        WorkflowRunner runner = getRunner(caseId);
        if (runner != null) {
            runner.suspend();
        }
    }


    /**
     * Suspends the given workflow for any job or step tasks to stop running.
     *
     * @param wcase
     */
    public void suspend(WorkflowCase wcase) {
        // The status check comes before the permission check, unlike abort. A caller without
        // permission gets no exception when the case cannot be suspended.
        WorkflowStatusEnum status = wcase.getStatus();
        // can only suspend running, queued, or waiting on agents workflows
        if (WorkflowStatusEnum.RUNNING.equals(status)
                || WorkflowStatusEnum.QUEUED.equals(status)
                || WorkflowStatusEnum.WAITING_ON_AGENTS.equals(status)) {
            wcase.assertAbortOrSuspendPermission();

            log.info("Suspending Workflow " + wcase.getId());

            WorkflowRunner runner = getRunner(wcase.getId());
            // With no runner, the case's status is left unchanged.
            if (runner != null) {
                runner.suspend();
            }
        }
    }


    /**
     * Resumes a suspended workflow, which means the workflow is run with the
     * restart parameter set to true.
     *
     * @param wcase
     */
    public void resume(WorkflowCase wcase) {
        if (wcase.isSuspended()) {
            // log to the build life and workflow log using the same message
            // Note: There is an assumption that the workflow is resumed in a unit of work
            // containing the resumer
            User currentUser = UnitOfWork.getCurrent().getUser();
            String format = "Workflow (%d) Resumed by User %s (%d)";
            String resumeMsg = String.format(format, wcase.getId(), currentUser.getName(), currentUser.getId());

            BuildRequest buildRequest = wcase.getRequest();
            try {
                buildRequest.logMessage(resumeMsg);
                buildRequest.setDirty();
                // The resume message is committed before the workflow starts. The request is then
                // separated from the current unit of work.
                UnitOfWork.getCurrent().commit();
                buildRequest.separateFromCurrentUnitOfWork();
            } catch (PersistenceException e) {
                // On failure the checked exception is wrapped and the workflow is not started.
                throw new PersistenceRuntimeException(e);
            }

            // Opens a logging context for the case so this line is attributed to its workflow log.
            // The context is always closed.
            LoggingContext loggingContext = LoggingContext.open(wcase);
            try {
                log.info(resumeMsg);
            }
            finally {
                loggingContext.close();
            }

            WorkflowExecutionParameters workflowExecutionParameters = new WorkflowExecutionParameters();
            // Restart tells the runner to continue a suspended case instead of running it fresh.
            workflowExecutionParameters.setRestart(true);

            // If a runner for this case is still registered, start ignores this call.
            start(
                    wcase.getProjectAndWorkflowName(),
                    wcase,
                    workflowExecutionParameters);
        } else {
            log.warn("Can not resume workflow " + wcase.getId() + ", it is not currently suspended");
        }
    }


    private WorkflowRunner getRunner(Long caseId) {
        return runnerMap.get(caseId);
    }


    public void completeWorkflow(WorkflowCase wcase) {
        // The runner is removed before completion so a later start for the same case id can
        // register a new one. complete then runs on a pool thread, not the caller's.
        final WorkflowRunner runner = runnerMap.remove(wcase.getId());
        if ( runner != null ) {
            threadPool.execute(new Runnable() {
                public void run() {
                    runner.complete(wcase);
                }
            });
        }
    }


    /**
     * shutdownNow interrupts active workers and drops queued tasks. After this, every start
     * throws. runnerMap is not cleared.
     */
    public synchronized void shutdown() {
        // Just shutdown now.
        threadPool.shutdownNow();

        isShutdown = true;
    }


    /**
     * Sets the validated workspace date for a workflow that is queued, but has not
     * yet been started, and has not started validating calculated rebase agents.
     *
     * @param wcase
     * @param date
     * @return true if the validated workspace date for queued workflow was updated to the given workspace date,
     *             false if the update was not successful.
     */
    public boolean updateQueuedWorkflowWorkspaceDate(WorkflowCase wcase, Date date) {
        boolean updated = false;

        WorkflowRunner runner = getRunner(wcase.getId());
        if (runner != null) {

            // synchronize on the runner to make sure nothing happens
            // in a differnt thread that could change the state of
            // the workflow runner, including the status of the workflow
            synchronized(runner) {

                // only attempt to update the workflow validated workspace date
                // if the workflow has not yet started
                if (WorkflowStatusEnum.QUEUED.equals(runner.wcase.getStatus())) {
                    // The workflow is queued, so try to update the workspace date
                    try {
                        // Any exception from the setter makes the result false, logged only at
                        // debug level.
                        runner.setOverrideWorkspaceDate(date);
                        updated = true;
                    } catch (Exception e) {
                        log.debug("Unable to update queued workflow workspace date: " + e.getMessage());
                        updated = false;
                    }
                }
            }
        }

        return updated;
    }

    public boolean isJobRestartable(WorkflowDefinitionJobTrace job) {
        boolean restartable = false;

        // Always false while the server is administratively locked, or when this service has no
        // runner for the case.
        if (isServerInAdministrativeLock() == false) {
            WorkflowRunner runner = getRunner(job.getWorkflowCase().getId());
            if (runner != null) {
                restartable = runner.isJobRestartable(job);
            }
        }

        return restartable;
    }

    public void restartJob(WorkflowDefinitionJobTrace jobTrace, JobRestartConfig config)
            throws PersistenceException, RequiredAgentOfflineException, JobException {
        if (isServerInAdministrativeLock()) {
            throw new AnthillRuntimeException(
                    "Unable to restart a job during an administrative lock of the server. "
                    + "Please try again when the server is unlocked.");
        }

        WorkflowRunner runner = getRunner(jobTrace.getWorkflowCase().getId());
        if (runner != null) {

            // A step index of 0 skips step validation. Any other index must match the sequence of
            // a step in the job.
            if (config.getRestartStepIndex() != 0) {
                StepTrace stepTrace = jobTrace.getStepTraceForSequence(config.getRestartStepIndex());
                if (stepTrace == null) {
                    throw new IllegalArgumentException(
                            "Step index to restart does not correspond to a job step.");
                }
            }

            runner.restartJob(jobTrace, config);
        }
        else {
            // Restart is possible only for a workflow with a runner registered in this service.
            throw new IllegalArgumentException(
                    "Workflow runner not found for the workflow of the job to restart.");
        }
    }

    protected boolean isServerInAdministrativeLock() {
        boolean inLock = false;
        // If the settings cannot be restored, the server counts as not locked, so recovery and job
        // restarts go ahead.
        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            inLock = settings.isServerInAdministrativeLock();
        } catch (PersistenceException e) {
            log.warn("Unable to restore server setting to determine if server is in administrative lock.", e);
        }
        return inLock;
    }

    void completeLockAcquisition(Runnable runnable) {
        // Lock-acquisition callbacks share the workflow pool with the runners.
        threadPool.execute(runnable);
    }
}
