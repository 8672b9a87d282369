/*
 * Recovers build requests and workflow cases left unfinished, in two phases. init() loads running,
 * restarting, waiting-on-agents and queued workflow cases plus the requests marked for recovery.
 * It detaches them from the current unit of work and sorts them: a case of an originating workflow
 * contributes its request, any other case is kept itself, and aborting cases go to a separate
 * list. run() then uses one system-user unit of work to delete preflight items, release locks of
 * finished acquirers, re-run requests by batch or singly, mark aborting cases aborted, and restart
 * the remaining cases. init() must be called before run(), since run() only reads what init()
 * collected.
 */
package com.torrotix.anthill3.services.workflow;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestFactory;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowCaseFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.anthill3.services.lock.AgentLockManagerWrapper;
import com.torrotix.anthill3.services.lock.LockManagerService;
import com.torrotix.anthill3.services.lock.ResourceLockManagerWrapper;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

class WorkflowRecoveryRunnable implements Runnable {
    /**
     * Used to remove workflow and job locks and to restart recovered cases.
     */
    final WorkflowServiceServer workflowService;
    /**
     * Holds the non-originating cases found by init(). Being a HashSet, duplicates collapse only
     * as far as WorkflowCase.equals recognises them.
     */
    private Set<WorkflowCase> workflows = new HashSet<WorkflowCase>();
    /**
     * Holds requests from originating cases plus those from restoreAllForRecovery. A request
     * reached both ways is kept once only if BuildRequest.equals matches them.
     */
    private Set<BuildRequest> requests = new HashSet<BuildRequest>();
    /**
     * Aborting cases go into a list with no deduplication, and unlike the other collections they
     * are not detached from the unit of work.
     */
    private List<WorkflowCase> abortingWorkflows = new ArrayList<WorkflowCase>();


    WorkflowRecoveryRunnable(WorkflowServiceServer workflowService) {
        this.workflowService = workflowService;
    }


    protected Logger getLogger() {
        return WorkflowService.log;
    }


    protected WorkflowServiceServer getWorkflowService() {
        return workflowService;
    }


    protected Set<WorkflowCase> getWorkflows() {
        return workflows;
    }


    protected Set<BuildRequest> getRequests() {
        return requests;
    }


    protected List<WorkflowCase> getAbortingWorkflows() {
        return abortingWorkflows;
    }


    /**
     * Collects the requests and workflows to recover.
     * 
     * @throws PersistenceException
     */
    public void init() throws PersistenceException {
        // Requests flagged for recovery, loaded independently of any workflow status.
        BuildRequest[] rs = BuildRequestFactory.getInstance()
                .restoreAllForRecovery();

        WorkflowCase[] wsRunning = WorkflowCaseFactory.getInstance()
                .restoreAllForStatus(WorkflowStatusEnum.RUNNING);
        WorkflowCase[] wsWaiting = WorkflowCaseFactory.getInstance()
                .restoreAllForStatus(WorkflowStatusEnum.WAITING_ON_AGENTS);
        WorkflowCase[] wsQueued = WorkflowCaseFactory.getInstance()
                .restoreAllForStatus(WorkflowStatusEnum.QUEUED);
        WorkflowCase[] wsRestarting = WorkflowCaseFactory.getInstance()
                .restoreAllForStatus(WorkflowStatusEnum.RESTARTING);
        Collections.addAll(getAbortingWorkflows(),
                WorkflowCaseFactory.getInstance().restoreAllForStatus(
                        WorkflowStatusEnum.ABORTING));

        // An originating case is represented by its build request, so it is recovered by
        // re-running the request. Any other case is restarted directly in run(). The same split is
        // repeated for the restarting, waiting and queued cases below.
        for (WorkflowCase w : wsRunning) {
            if (w.getWorkflow().isOriginating()) {
                BuildRequest r = w.getRequest();
                // Each kept object is detached before being stored, because run() works in a unit
                // of work of its own.
                r.separateFromCurrentUnitOfWork();
                getRequests().add(r);
            }
            else {
                w.separateFromCurrentUnitOfWork();
                getWorkflows().add(w);
            }
        }

        for (WorkflowCase w : wsRestarting) {
            if (w.getWorkflow().isOriginating()) {
                BuildRequest r = w.getRequest();
                r.separateFromCurrentUnitOfWork();
                getRequests().add(r);
            }
            else {
                w.separateFromCurrentUnitOfWork();
                getWorkflows().add(w);
            }
        }

        for (WorkflowCase w : wsWaiting) {
            if (w.getWorkflow().isOriginating()) {
                BuildRequest r = w.getRequest();
                r.separateFromCurrentUnitOfWork();
                getRequests().add(r);
            }
            else {
                w.separateFromCurrentUnitOfWork();
                getWorkflows().add(w);
            }
        }

        for (WorkflowCase w : wsQueued) {
            if (w.getWorkflow().isOriginating()) {
                BuildRequest r = w.getRequest();
                r.separateFromCurrentUnitOfWork();
                getRequests().add(r);
            }
            else {
                w.separateFromCurrentUnitOfWork();
                getWorkflows().add(w);
            }
        }

        // The recovery requests are detached one by one before being added in bulk.
        for (BuildRequest r : rs) {
            r.separateFromCurrentUnitOfWork();
        }
        Collections.addAll(getRequests(), rs);
    }


    public void run() {

        Logger log = getLogger();

        log.info("Recovering workflows.....");

        UnitOfWork uow = null;

        try {
            uow = UnitOfWork.create(UserFactory.getSystemUser());
            // These locals shadow the fields. The field set is split into preflight cases, which
            // are discarded, and ordinary cases, which are restarted at the end.
            Set<WorkflowCase> workflows = new HashSet<WorkflowCase>(); 
            Set<WorkflowCase> preflights = new HashSet<WorkflowCase>();
            
            for (WorkflowCase w : getWorkflows()) {
                if (w.isPreflight()) {
                    preflights.add(w);
                }
                else {
                    workflows.add(w);
                }
            }
            
            // Preflight cases are not recovered: their locks are removed and the case deleted. A
            // commit after each case persists every deletion separately.
            for (WorkflowCase w : preflights) {
                getWorkflowService().removeWorkflowAndJobLocks(w);

                w.delete();
                
                uow.commit();
            }

            // release all locks held by completed workflows.
            releaseLocksForCompletedTasks(LockManagerService.getLockManager());
            releaseLocksForCompletedTasks(LockManagerService.getAgentLockManager());
            releaseLocksForCompletedTasks(LockManagerService.getResourceLockManager());

            Set<BuildRequest> requests = new HashSet<BuildRequest>();
            Set<BuildRequest> preflight = new HashSet<BuildRequest>();
            
            for (BuildRequest r : getRequests()) {
                if (r.isPreflight()) {
                    preflight.add(r);
                }
                else {
                    requests.add(r);
                }
            }
            
            // For a preflight request, the matching case, if there is one, loses its locks and is
            // deleted first. The request is then deleted and both removals committed together.
            for (BuildRequest r : preflight) {
                WorkflowCase w = 
                    WorkflowCaseFactory.getInstance().restoreForBuildRequest(r);
                
                if (w != null) {
                    getWorkflowService().removeWorkflowAndJobLocks(w);

                    w.delete();
                }
                
                r.delete();
                
                uow.commit();
            }
            
            // Requests without a batch id run alone. Each batch id is looked up once through
            // restoreAllForContext, so the stored array is the whole batch, possibly including
            // requests outside the recovery set. For example, three recovered requests sharing
            // batch id 7 give one lookup and one map entry, so that batch is run once.
            BuildRequest[] batch = null;
            ArrayList<BuildRequest> unbatched = new ArrayList<BuildRequest>();
            HashMap<Long, BuildRequest[]> batch2requests = new HashMap<Long, BuildRequest[]>();
            for (BuildRequest r : requests) {
                Long batchId = r.getRequestBatchId();
                if (batchId == null) {
                    unbatched.add(r);
                }
                else {
                    batch = batch2requests.get(batchId);
                    if (batch == null) {
                        batch = BuildRequestFactory.getInstance().restoreAllForContext(batchId);
                        batch2requests.put(batchId, batch);
                    }
                }
            }
            
            // Batches of more than one request go to runBuilds together. A one-element batch goes
            // to runBuilds if its request is originating, otherwise to runWorkflow.
            for (BuildRequest[] batchArray : batch2requests.values()) {
                if (batchArray.length > 1) {
                    if (log.isDebugEnabled()) {
                        log.debug(" requests in batch " + batchArray.length);
                    }
                    try {
                        BuildService.getInstance().runBuilds(batchArray);
                    }
                    catch (Exception e) {
                        // When a batch fails to start, each member is marked FAILED and committed
                        // separately. A failed commit is logged and the unit of work cancelled,
                        // and the loop moves on to the next member.
                        log.error("Error restarting requests in batch!", e);
                        for (BuildRequest r : batchArray) {
                            if (r != null) {
                                r.setStatus(BuildRequestStatusEnum.FAILED);
                                // The start date is filled in only when missing, so a request that
                                // had already started keeps its original time.
                                if (r.getStartDate() == null) {
                                    r.setStartDate(new Date());
                                }
                            }
                            try {
                                uow.commit();
                            }
                            catch (PersistenceException pe) {
                                log.error("Error marking request failed: " + r, pe);
                                try {
                                    uow.cancel();
                                }
                                catch (Exception ee) {
                                }
                            }
                        }
                    }
                }
                else if (batchArray[0].isOriginating()) {
                    BuildRequest r = batchArray[0];

                    // A single originating request is still passed as an array to runBuilds, the
                    // same entry point used for larger batches.
                    log.info("Recovering " + r);

                    try {
                        BuildService.getInstance().runBuilds(batchArray);
                    }
                    catch (Exception e) {
                        log.error("Error restarting request: " + r, e);

                        if (r != null) {
                            r.setStatus(BuildRequestStatusEnum.FAILED);
                            if (r.getStartDate() == null) {
                                r.setStartDate(new Date());
                            }
                        }

                        try {
                            uow.commit();
                        }
                        catch (PersistenceException pe) {
                            log.error("Error marking request failed: " + r, pe);
                            try {
                                uow.cancel();
                            }
                            catch (Exception ee) {
                            }
                        }
                    }
                }
                else {
                    // A non-originating single request resumes its workflow through runWorkflow
                    // rather than starting a new build.
                    BuildRequest r = batchArray[0];

                    log.info("Recovering " + r);

                    try {
                        BuildService.getInstance().runWorkflow(r);
                    }
                    catch (Exception e) {
                        log.error("Error restarting request: " + r, e);

                        if (r != null) {
                            r.setStatus(BuildRequestStatusEnum.FAILED);
                            if (r.getStartDate() == null) {
                                r.setStartDate(new Date());
                            }
                        }

                        try {
                            uow.commit();
                        }
                        catch (PersistenceException pe) {
                            log.error("Error marking request failed: " + r, pe);
                            try {
                                uow.cancel();
                            }
                            catch (Exception ee) {
                            }
                        }
                    }
                }
            }
            // Unbatched requests follow the same rule: originating ones start a build, others
            // resume their workflow. A failure marks that request FAILED without stopping the
            // loop.
            for (BuildRequest r : unbatched) {

                log.info("Recovering " + r);

                try {
                    if (r.isOriginating()) {
                        BuildService.getInstance().runBuild(r);
                    }
                    else {
                        BuildService.getInstance().runWorkflow(r);
                    }
                }
                catch (Exception e) {
                    log.error("Error restarting request: " + r, e);

                    if (r != null) {
                        r.setStatus(BuildRequestStatusEnum.FAILED);
                        if (r.getStartDate() == null) {
                            r.setStartDate(new Date());
                        }
                    }

                    try {
                        uow.commit();
                    }
                    catch (PersistenceException pe) {
                        log.error("Error marking request failed: " + r, pe);
                        try {
                            uow.cancel();
                        }
                        catch (Exception ee) {
                        }
                    }
                }
            }

            // abort aborting workflows
            for (WorkflowCase w : getAbortingWorkflows()) {
                // Aborting cases are finished here rather than restarted: their locks are removed,
                // and the case plus its unfinished job traces are marked aborted.
                log.info("Aborting " + w);

                getWorkflowService().removeWorkflowAndJobLocks(w);

                // abort the jobtraces and workflowcase

                for (JobTrace jt : w.getJobTraceArray()) {
                    // A job trace with no status, or one not yet done, becomes ABORTED. Traces
                    // already done keep their final status.
                    if (!(jt.getStatus() != null && jt.getStatus().isDone())) {
                        jt.setStatus(JobStatusEnum.ABORTED);
                    }
                }

                w.setStatus(WorkflowStatusEnum.ABORTED);

                try {
                    // A failed commit is cancelled and otherwise ignored, so the next aborting
                    // case is still processed.
                    uow.commit();
                }
                catch (PersistenceException pe) {
                    try {
                        uow.cancel();
                    }
                    catch (Exception ee) {
                    }
                }
            }

            // restart all other workflows
            for (WorkflowCase w : workflows) {
                // Each remaining non-preflight case is restarted as reschedulable. The parameters
                // keep their default offset of 10 minutes and leave recover and restart false.
                WorkflowExecutionParameters param = 
                    new WorkflowExecutionParameters();
                param.setReschedulable(true);
                getWorkflowService().start(w.getProjectAndWorkflowName(), w, param);
            }
        }
        catch (Throwable t) {
            // Any Throwable ends the remaining steps. Work committed earlier in the run stays
            // committed; only the uncommitted part is cancelled.
            log.error("Error recovering Workflows", t);

            try {
                uow.cancel();
            }
            catch (Exception e) {
            }
        }
        finally {
            // The unit of work is null when UnitOfWork.create itself failed, so it is closed only
            // if it exists.
            if (uow != null) {
                uow.close();
            }
        }

        log.info("Workflow recovery complete");
    }


    /**
     * Chosen for agent lock managers; it releases nothing.
     */
    protected void releaseLocksForCompletedTasks(AgentLockManagerWrapper lm) {
        // no-op for agent locks
    }


    /**
     * First collects every acquirer whose JobTrace or WorkflowCase status is done. Acquirers of
     * any other type, or with a null status, are never treated as complete. The method then stops
     * those acquirers waiting and finally releases their locks.
     */
    protected void releaseLocksForCompletedTasks(LockManager lm) {
        List<LockAcquirer> completeAcquirers = new ArrayList<LockAcquirer>();
        for (Lock l : lm.getAllLocks()) {
            LockHolder lh = l.getHolder();
            // Every lock returned by getAllLocks is taken to have a holder, and the holder's
            // acquirer decides completion.
            LockAcquirer la = lh.getAcquirer();
            boolean complete = false;
            if (la instanceof JobTrace) {
                JobTrace jt = (JobTrace) la;
                JobStatusEnum status = jt.getStatus();
                if (status != null && status.isDone()) {
                    complete = true;
                }
            }
            else if (la instanceof WorkflowCase) {
                WorkflowCase wc = (WorkflowCase) la;
                WorkflowStatusEnum status = wc.getStatus();
                if (status != null && status.isDone()) {
                    complete = true;
                }
            }

            if (complete) {
                completeAcquirers.add(la);
            }
        }

        // takes away the possibility of the lock being acquired after flushing the waiting
        // queue
        for (LockAcquirer la : completeAcquirers) {
            // Waiting must be aborted before any release; otherwise freeing a lock could let the
            // same finished acquirer pick it up again from the queue.
            lm.abortAcquirerWaitingForLocks(la);
        }

        // release locks acquired by complete acquirers
        // the 2 loop pattern can remove a race condition that allows a new
        // lock to be grabbed while iterating over locks.
        for (LockAcquirer la : completeAcquirers) {
            // Locks are fetched per acquirer after the scan, so the release does not happen while
            // iterating over getAllLocks.
            for (Lock l : lm.getAllLocksForLockAcquirer(la)) {
                l.release();
            }
        }
    }


    protected void releaseLocksForCompletedTasks(ResourceLockManagerWrapper lockManager) {
        // no locks are released for resource locks
        List<LockAcquirer> completeAcquirers = new ArrayList<LockAcquirer>();
    }
}
