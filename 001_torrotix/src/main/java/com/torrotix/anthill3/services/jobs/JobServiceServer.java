package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.persistence.Transaction;
import com.torrotix.anthill3.persistence.TransactionManager;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.anthill3.services.license.LicenseService;
import com.torrotix.anthill3.services.lock.AbstractResourceGrant;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.concurrent.PoolExecutor;
import com.torrotix.commons.util.concurrent.deferred.Deferred;
import com.torrotix.commons.util.concurrent.deferred.Rejected;
import com.torrotix.commons.util.concurrent.deferred.Resolved;
import com.torrotix.commons.util.logging.LoggingContext;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Implementation of a JobService.
 */
public class JobServiceServer extends JobService {

    /**
     * Logger
     */
    static final Logger log = Logger.getLogger(JobServiceServer.class);

    /**
     * Number of attempts for the job trace update transactions.
     */
    private static final int MAX_TRANSACTION_ATTEMPTS = 10;

    /**
     * Property specifying the minimum number of concurrent threads that can execute jobs.
     */
    public static final String MIN_THREADS_PROPERTY =
        JobService.class.getName() + ".minThreads";

    /**
     * Default minimum number of concurrent threads that can execute jobs.
     * @see #MIN_THREADS_PROPERTY
     */
    public static final int MIN_THREADS_DEFAULT = 1;

    /**
     * Property specifying how many concurrent threads can possibly execute jobs.
     */
    public static final String MAX_THREADS_PROPERTY =
        JobService.class.getName() + ".maxThreads";

    /**
     * Default maximum number of concurrent threads that can possibly execute jobs.
     * @see #MAX_THREADS_PROPERTY
     */
    public static final int MAX_THREADS_DEFAULT = 1000;

    /**
     * Property specifying whether or not to prestart the minimum number of threads.
     */
    public static final String PRESTART_THREADS_PROPERTY =
        JobService.class.getName() + ".prestartThreads";

    /**
     * Default prestart threads property.
     * @see #PRESTART_THREADS_PROPERTY
     */
    public static final boolean PRESTART_THREADS_DEFAULT = false;

    /**
     * Handles the event from the job starting: moves the job from the queued jobs
     * into the running jobs.
     */
    private static class JobStartedEventListener
        implements EventListener {

        /**
         * The listener locks on this service object, which is the same monitor used by
         * getQueuedJobs() and getTopLevelRunningJobs().
         */
        private final JobServiceServer jobService;

        private JobStartedEventListener(JobServiceServer jobService) {
            this.jobService = jobService;
        }

        @Override
        public void handleEvent(EventObject event) {
            if (event instanceof JobStartedEvent) {
                JobStartedEvent jobStartedEvent = (JobStartedEvent) event;

                // move the job out of the queue and into the current running job queue
                synchronized(jobService) {
                    // The move from queued to running happens under the service monitor, so a
                    // snapshot taken under that monitor never shows the job in both sets or in
                    // neither.
                    jobService.queuedJobs.remove(jobStartedEvent.getJob());
                    jobService.runningJobs.add(jobStartedEvent.getJob());
                    // runningJobIds holds the job trace ids of runningJobs, so isActiveJob() can
                    // check an id without holding a Job.
                    jobService.runningJobIds.add(jobStartedEvent.getJob().getJobTrace().getId());
                }

            }
        }

        @Override
        public Class<JobStartedEvent> getEventClass() {
            return JobStartedEvent.class;
        }

        @Override
        public Criteria[] getCriteria() {
            return null;
        }
    }

    /**
     * Handles the event from the job ending.
     */
    private static class JobEndedEventListener
        implements EventListener {

        private final JobServiceServer jobService;

        private JobEndedEventListener(JobServiceServer jobService) {
            this.jobService = jobService;
        }

        @Override
        public void handleEvent(EventObject event) {
            if (event instanceof JobEndedEvent) {
                JobEndedEvent jobEndedEvent = (JobEndedEvent) event;

                // remove the job from the queued and current job queues
                synchronized(jobService) {
                    // A job can end without ever starting, for example when its precondition is
                    // false or resource or agent acquisition fails. It is therefore removed from
                    // both sets, and removing a job that is not present does nothing.
                    jobService.queuedJobs.remove(jobEndedEvent.getJob());
                    jobService.runningJobs.remove(jobEndedEvent.getJob());
                    jobService.runningJobIds.remove(jobEndedEvent.getJob().getJobTrace().getId());
                }

                Job job = jobEndedEvent.getJob();
                JobRequest request = job.getRequest();

                // Only jobs that belong to a job graph need follow-up. That work runs on the job
                // thread pool, not on the thread that delivered the event.
                if (request.getJobGraph() != null) {
                    JobGraphJobEndEventRunnable runnable = new JobGraphJobEndEventRunnable(jobEndedEvent);
                    jobService.threadPool.execute(runnable);
                }
            }
        }

        @Override
        public Class<JobEndedEvent> getEventClass() {
            return JobEndedEvent.class;
        }

        @Override
        public Criteria[] getCriteria() {
            return null;
        }
    };


    /**
     * Runs the inner Resolved callback with the job's logging context open. If the thread has no
     * UnitOfWork bound, one is created for the system user.
     */
    private static class ResolvedWrapper<T> implements Resolved<T> {
        private final Job job;
        private final Resolved<T> inner;

        public ResolvedWrapper(Job job, Resolved<T> inner) {
            Validate.notNull(job, "job can not be null");
            Validate.notNull(inner, "inner Resolved can not be null");
            this.job = job;
            this.inner = inner;
        }

        @Override
        public void run(T result) {
            LoggingContext logContext = null;
            UnitOfWork createdUoW = null;

            try {
                // Only a unit of work created here is closed afterwards. One that was already
                // bound is left open for its owner.
                if (!UnitOfWork.hasCurrent()) {
                    createdUoW = UnitOfWork.create(UserFactory.getSystemUser());
                }
                logContext = LoggingContext.open(job.getJobTrace());
                inner.run(result);
            } catch (PersistenceException e) {
                // The job is told its wait failed, so it ends and does not stay queued holding
                // the granted resources.
                log.warn("Failed to create a UnitOfWork before lock success: " + e.toString(), e);
                job.failureWaitingForLock(null, e);
            } finally {
                // The logging context and unit of work are closed in reverse order of opening.
                if (logContext != null) {
                    logContext.close();
                }
            if (createdUoW != null) {
                createdUoW.close();
            }

            }
        }
    };

    /**
     * Same as ResolvedWrapper, but for the rejection path. Unlike ResolvedWrapper, its arguments
     * are not checked for null.
     */
    private static class RejectedWrapper implements Rejected {
        private final Job job;
        private final Rejected inner;

        public RejectedWrapper(Job job, Rejected inner) {
            this.inner = inner;
            this.job = job;
        }

        @Override
        public void run(Throwable cause) {
            LoggingContext logContext = null;
            UnitOfWork createdUoW = null;

            try {
                if (!UnitOfWork.hasCurrent()) {
                    createdUoW = UnitOfWork.create(UserFactory.getSystemUser());
                }
                logContext = LoggingContext.open(job.getJobTrace());
                inner.run(cause);
            } catch (PersistenceException e) {
                log.warn("Failed to create a UnitOfWork before lock failure: " + e.toString(), e);
                inner.run(cause);
            } finally {
                if (logContext != null) {
                    logContext.close();
                }
            if (createdUoW != null) {
                createdUoW.close();
            }

            }
        }
    }

    /**
     * The jobs queued and waiting to run on this server.
     */
    protected final Set<Job> queuedJobs = Collections.synchronizedSet(new HashSet<Job>());

    /**
     * The running jobs currently running on this server.
     */
    protected final Set<Job> runningJobs = Collections.synchronizedSet(new HashSet<Job>());

    /**
     * The JobIds of the running jobs currently running on this server.
     */
    protected final Set<Long> runningJobIds = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * The listener that moves started jobs into the running jobs.
     */
    protected final EventListener startListener;

    /**
     * The listener that removes ended jobs from the queued and running jobs.
     */
    protected final EventListener endListener;

    /**
     * The PoolExecutor that controls our job threads.
     */
    private final PoolExecutor threadPool;

    /**
     * The boolean that stores if we've already been shutdown
     */
    protected volatile boolean isShutdown = false;

    /**
     * Ctor. Install the event listeners.
     */
    protected JobServiceServer() {
        // Integer.getInteger reads a system property and falls back to the default when the
        // property is missing or not a number.
        int minThreads = Integer.getInteger(MIN_THREADS_PROPERTY, MIN_THREADS_DEFAULT);
        int maxThreads = Integer.getInteger(MAX_THREADS_PROPERTY, MAX_THREADS_DEFAULT);
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        // PRESTART_THREADS_DEFAULT is not consulted here, so an unset property means false.
        boolean prestartThreads = Boolean.getBoolean(PRESTART_THREADS_PROPERTY);
        NamedThreadFactory factory = new NamedThreadFactory("JobThread", NamedThreadFactory.ThreadMode.DAEMON);
        this.threadPool = new PoolExecutor(minThreads, maxThreads, 60L, TimeUnit.SECONDS, factory);
        if (prestartThreads) {
            this.threadPool.prestartAllCoreThreads();
        }

        // Listeners are created and registered only after threadPool is assigned, because the end
        // listener submits work to threadPool.
        startListener = new JobStartedEventListener(this);
        endListener = new JobEndedEventListener(this);

        // Install our listeners.
        EventService.getInstance().registerEventListener(startListener);
        EventService.getInstance().registerEventListener(endListener);
    }

    /**
     * @see com.torrotix.anthill3.services.ServiceInterface#getName()
     */
    public String getName() {
        return "JobService";
    }

    /**
     * @see com.torrotix.anthill3.services.jobs.JobService#abort(
     * com.torrotix.anthill3.services.jobs.JobRequest)
     */
    @Override
    synchronized
    public void abort(JobRequest request) {
        // Works on array snapshots, so aborting a job can change the live sets without disturbing
        // the loop. Every queued and running job with an equal request is aborted, not just the
        // first.
        Job[] queuedJobs = getQueuedJobs();
        for (Job queuedJob : queuedJobs) {
            if (queuedJob.getRequest().equals(request)) {
                log.info("Aborting queued Job " + queuedJob);
                queuedJob.abortQueued();
            }
        }
        Job[] runningJobs = getTopLevelRunningJobs();
        for (Job runningJob : runningJobs) {
            if (runningJob.getRequest().equals(request)) {
                log.info("Aborting running Job " + runningJob);
                runningJob.abort();
            }
        }
    }

    /**
     * @see com.torrotix.anthill3.services.jobs.JobService#suspend(
     * com.torrotix.anthill3.services.jobs.JobRequest)
     */
    @Override
    synchronized
    public void suspend(JobRequest request) {
        // Like abort(), this suspends every matching queued and running job.
        Job[] queuedJobs = getQueuedJobs();
        for (Job queuedJob : queuedJobs) {
            if (queuedJob.getRequest().equals(request)) {
                log.info("Suspending queued Job " + queuedJob);
                queuedJob.suspend();
            }
        }
        Job[] runningJobs = getTopLevelRunningJobs();
        for (Job runningJob : runningJobs) {
            if (runningJob.getRequest().equals(request)) {
                log.info("Suspending running Job " + runningJob);
                runningJob.suspend();
            }
        }
    }

    /**
     * @see com.torrotix.anthill3.services.jobs.JobService#prioritize(
     * com.torrotix.anthill3.services.jobs.JobRequest,
     * com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum)
     */
    @Override
    synchronized
    public void prioritize(JobRequest request, WorkflowPriorityEnum priority) {
        // Unlike abort() and suspend(), this stops at the first match. Queued jobs are searched
        // before running ones.
        Job[] queuedJobs = getQueuedJobs();
        for (Job queuedJob : queuedJobs) {
            if (queuedJob.getRequest().equals(request)) {
                log.info("Prioritizing queued Job " + queuedJob + " to " + priority.getName());
                queuedJob.prioritize(priority);
                return;
            }
        }
        Job[] runningJobs = getTopLevelRunningJobs();
        for (Job runningJob : runningJobs) {
            if (runningJob.getRequest().equals(request)) {
                log.info("Prioritizing running Job " + runningJob + " to " + priority.getName());
                runningJob.prioritize(priority);
                return;
            }
        }
    }

    /**
     * @see com.torrotix.anthill3.services.jobs.JobService#run(JobRequest)
     *
     */
    @Override
    public void run(JobRequest request)
        throws JobException, RequiredAgentOfflineException {
        // don't accept anything if we've been shutdown
        if (isShutdown()) {
            // These two checks come before the try block, so their IllegalStateExceptions reach
            // the caller unwrapped.
            throw new IllegalStateException(
                    "Unable to process the job request: Job service is shutdown.");
        }

        if (!isLicenseValid()) {
            throw new IllegalStateException("Unable to process the job request: No valid license found.");
        }

        try {
            // Any exception after this point, whether from Job construction, the precondition or
            // starting acquisition, is wrapped in a JobException.
            Job job = new Job(request);

            // log the formal entry into the system.
            JobTrace jobTrace = job.getJobTrace();
            log.info("Accepting job " + jobTrace.getId());

            // The job's logging context covers the precondition and the start of acquisition, and
            // it is closed even if they throw.
            LoggingContext logContext = LoggingContext.open(jobTrace);

            try {
                // run the precondition
                // if the precondition is false, the job is not queued.
                if (evaluatePrecondition(job)) {
                    // The job is added under the service monitor, so it stays consistent with the
                    // moves the event listeners make.
                    synchronized (this) {
                        // put it in the queued job queue so it can be controlled
                        // by other services
                        queuedJobs.add(job);
                    }

                    // acquire all the resources for the job
                    acquireResources(job);
                }
            } finally {
                logContext.close();
            }
        } catch(Exception e) {
            throw new JobException(e.getMessage(), e);
        }
    }


    /**
     * Guts of evaluating and handling the job pre-conditions.
     *
     * @param job a Job
     * @return true if the precondition succeeded.
     */
    protected boolean evaluatePrecondition(Job job)
    throws PersistenceException {
        // A false precondition is not an error. The trace is marked NOT_NEEDED with start and end
        // both set to now, and it is committed on the current unit of work. The method returns
        // false, so the job is never queued.
        try {
            job.assertJobPreCondition();
            return true;
        } catch (JobPreConditionException e) {
            JobTrace jobTrace = job.getJobTrace();
            JobStatusEnum status = JobStatusEnum.NOT_NEEDED;

            // Example: a message of " no changes " is logged as ": no changes"; a null or blank
            // message adds nothing after the id.
            String message = StringUtils.trimToEmpty(e.getMessage());
            if (message.length() > 0) {
                message = ": " + message;
            }
            log.info(String.format("Job precondition is false for %s (id=%d)%s",
                jobTrace.getName(), jobTrace.getId(), message));

            try {
                Date endDate = new Date();
                jobTrace.setStatus(status);
                jobTrace.setStartDate(endDate);
                jobTrace.setEndDate(endDate);
                UnitOfWork.getCurrent().commit();
            } finally {
                // The end event is sent even if the commit fails, so listeners still see the job
                // finish.
                EventService.getInstance().sendEvent(new JobEndedEvent(job));
                log.debug("Sent job end event");
            }

            return false;
        }
    }


    /**
     * Acquire all of the resources for the given job on this server.
     *
     * @param job a Job to acquire resources for.
     */
    protected void acquireResources(Job job) {
        // Only a job that is still queued proceeds. A job removed in the meantime, for example by
        // an abort, is ignored.
        if(queuedJobs.contains(job)) {
            try {
                // Captures the caller's LookupContext so the success callback can bind it while it
                // runs and unbind it afterwards, whatever thread that callback runs on.
                final LookupContext context = LookupContext.getCurrent();

                // Resources that are already held skip straight to agent acquisition.
                if (job.isResourceAcquired()) {
                    agentAcquire(job);
                }
                else {
                    Deferred d = job.acquireResources();
                    d.then(new ResolvedWrapper<AbstractResourceGrant>(job, new Resolved<AbstractResourceGrant>() {
                        @Override
                        public void run(AbstractResourceGrant result) {
                            List res = result.getAllLockableResources();
                            log.info("Successfully acquired " + res.size() + " resources");
                            if (context != null) {
                                LookupContext.bind(context);
                            }
                            try {
                                agentAcquire(job);
                            } finally {
                                if (context != null) {
                                    LookupContext.unbind();
                                }
                            }
                        }
                    }));
                    d.fail(new RejectedWrapper(job, new Rejected() {
                        @Override
                        public void run(Throwable cause) {
                            resourceAcquireFailure(job, cause.toString());
                        }
                    }));
                }
            }
            catch (Exception e) {
                // Any exception while starting acquisition fails the job at once. failToStartJob()
                // commits on the current UnitOfWork, so one must be bound.
                failToStartJob(job);
           }
        }

    } // acquireResources()

    /**
     * Handle the resource acquisition failure for a job.
     *
     * @param job a Job that failed to acquire resources.
     * @param msg String
     */
    protected void resourceAcquireFailure(Job job, String msg) {
        // The remove acts as a claim. Only a caller that actually removes the job records the
        // failure and sends the end event, so a repeated failure for the same job sends one event,
        // not two.
        if(queuedJobs.remove(job)) {
            final Date endDate = new Date();
            try {
                LoggingContext logContext = LoggingContext.open(job.getJobTrace());
                try {
                    log.error("Resource acquisition failed: " + msg);
                }
                finally {
                    logContext.close();
                }

                TransactionManager txnMgr = new TransactionManager();
                // A Handle is used so that each transaction attempt dereferences the trace in its
                // own unit of work instead of reusing the in-memory object. Up to
                // MAX_TRANSACTION_ATTEMPTS (10) attempts are made.
                final Handle handle = Handle.valueOf(job.getJobTrace());
                try {
                    txnMgr.doTransaction(MAX_TRANSACTION_ATTEMPTS, new Transaction() {
                        @Override
                        public void run()
                        throws PersistenceException {

                            JobTrace jobTrace = (JobTrace) handle.dereference();
                            jobTrace.setStatus(JobStatusEnum.FAILED);
                            jobTrace.setStartDate(endDate);
                            jobTrace.setEndDate(endDate);
                        }
                    });
                }
                catch (PersistenceException e) {
                    log.error("Error updating the job trace status for resource acquisition failure.", e);
                }

                try {
                    // The reload makes the Job carry the FAILED status written by the separate
                    // transaction before the end event goes out.
                    job.reloadJobTrace();
                }
                catch (PersistenceException e) {
                    log.error("Error reloading the job trace for a job before sending a job ended "
                            + "event due to a resource acquisition failure.", e);
                }

            }
            finally {
                // The end event is sent even when logging, the status update or the reload fails.
                EventService.getInstance().sendEvent(new JobEndedEvent(job));
            }
        }
    } // resourceAcquireFailure()

    /**
     * Runs the job directly if it needs no agent, otherwise requests an agent for it.
     *
     * @param job Job
     */
    void agentAcquire(Job job) {
        try {
            // A job that is not agent based runs immediately with a null agent. An agent-based job
            // reloads its trace and then requests an agent; the outcome arrives later through
            // agentAcquired() or agentAcquireFailure().
            if (!job.getRequest().isAgentBased()) {
                job.assignAgent(null);
                runJob(job);
            }
            else {
                job.reloadJobTrace();
                job.acquireAgent();
            }
        }
        catch (Exception e) {
            log.error(e, e);
            failToStartJob(job);
        }
    } // agentAcquire()

    /**
     * Handle getting the agent for the job that acquired its resources succesfully.
     *
     * @param job a Job that acquired its resources succesfully.
     * @param agent an Agent to assign to the job.
     */
    @Override
    public void agentAcquired(Job job, Agent agent) {
        // A job that is no longer queued, for example one that was aborted while waiting for an
        // agent, is ignored.
        if(queuedJobs.contains(job)) {
            try {
                job.assignAgent(agent);
                runJob(job);
            }
            catch (PersistenceException e) {
                log.error(e.getMessage(), e);
                // The job is recorded as failed and gets its end event. The error is then rethrown
                // unchecked to the caller.
                agentAcquireFailure(job, e.getMessage());
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }
    } // agentAcquired()

    /**
     * Handle an agent failure for the given job.
     *
     * @param job a Job.
     * @param msg String
     */
    @Override
    public void agentAcquireFailure(Job job, String msg) {
        if(queuedJobs.remove(job)) {
            final Date endDate = new Date();
            try {
                LoggingContext logContext = LoggingContext.open(job.getJobTrace());
                try {
                    log.error("Agent acquisition failed: " + msg);
                }
                finally {
                    logContext.close();
                }

                TransactionManager txnMgr = new TransactionManager();
                final Handle handle = Handle.valueOf(job.getJobTrace());
                try {
                    txnMgr.doTransaction(MAX_TRANSACTION_ATTEMPTS, new Transaction() {
                        @Override
                        public void run()
                        throws PersistenceException {

                            JobTrace jobTrace = (JobTrace) handle.dereference();
                            jobTrace.setStatus(JobStatusEnum.FAILED);
                            jobTrace.setStartDate(endDate);
                            jobTrace.setEndDate(endDate);
                        }
                    });
                }
                catch (PersistenceException e) {
                    log.error("Error updating the job trace status for agent acquisition failure.", e);
                }

                try {
                    job.reloadJobTrace();
                }
                catch (PersistenceException e) {
                    log.error("Error reloading the job trace for a job before sending a job ended "
                            + "event due to a agent acquisition failure.", e);
                }
            }
            finally {
                EventService.getInstance().sendEvent(new JobEndedEvent(job));
            }
        }
    } // agentAcquireFailure()

    /**
     * Marks a job that couldn't be started as failed, commits the current
     * unit of work and sends a job ended event.
     *
     * @param job a Job that needs to fail to start.
     */
    private void failToStartJob(Job job) {
        // Unlike the resource and agent failure paths, this writes through the current unit of
        // work, not a retried transaction. A commit failure is rethrown unchecked after the end
        // event is sent.
        synchronized(this) {
            queuedJobs.remove(job);
        }

        JobStatusEnum status = JobStatusEnum.FAILED;

        JobTrace jobTrace = job.getJobTrace();

        try {
            Date endDate = new Date();
            jobTrace.setStatus(status);
            jobTrace.setStartDate(endDate);
            jobTrace.setEndDate(endDate);

            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            log.error(e.getMessage(), e);
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            EventService.getInstance().sendEvent(new JobEndedEvent(job));
        }

    } // failToStartJob()

    /**
     * @see com.torrotix.anthill3.services.jobs.JobService#isActiveJob(
     * java.lang.Long)
     */
    @Override
    public boolean isActiveJob(Long jobTraceId) {
        boolean isActive = false;
        // Only running jobs count as active; a queued job's id returns false.
        isActive = runningJobIds.contains(jobTraceId);
        return isActive;
    }


    /**
     * returns all currently running top level jobs.
     * @return a Job[]
     */
    @Override
    public Job[] getTopLevelRunningJobs() {
        // Returns a copy taken under the service monitor. When nothing is running, the result is
        // an empty array, never null.
        Job[] result = null;
        synchronized(this) {
            result = new Job[runningJobs.size()];
            runningJobs.toArray(result);
        }
        return result;
    }


    /**
     * @return all of the jobs queued and waiting to run. This may or may not contain all
     * currently executing jobs.
     */
    @Override
    public Job[] getQueuedJobs() {
        // Returns a copy taken under the service monitor. When nothing is queued, the result is an
        // empty array, never null.
        Job[] result = null;
        synchronized(this) {
            result = new Job[queuedJobs.size()];
            queuedJobs.toArray(result);
        }
        return result;
    }


    /**
     * Has this service been shutdown?
     * @return true if the service has been shutdown.
     */
    @Override
    public boolean isShutdown() {
        return isShutdown;
    }


    /**
     * @see com.torrotix.anthill3.services.ServiceInterface#shutdown()
     */
    @Override
    synchronized
    public void shutdown() {
        // set the flag
        synchronized(this) {
            // Once this flag is set, run() rejects new requests. Removing the listeners means
            // later start and end events no longer update the job sets.
            isShutdown = true;

            if (threadPool == null) {
                throw new IllegalStateException("Job Service not started");
            }
        }

        // Remove our listeners.
        EventService.getInstance().removeEventListener(startListener);
        EventService.getInstance().removeEventListener(endListener);

        this.threadPool.shutdownNow();
    }


    /**
     * @see com.torrotix.anthill3.services.jobs.JobService#waitForShutdown()
     */
    @Override
    public void waitForShutdown()
    throws InterruptedException {
        // set the flag
        synchronized(this) {
            // Performs the same steps as shutdown(), then waits for the job threads to finish.
            isShutdown = true;

            if (threadPool == null) {
                throw new IllegalStateException("Job Service not started");
            }
        }

        // Remove our listeners.
        EventService.getInstance().removeEventListener(startListener);
        EventService.getInstance().removeEventListener(endListener);

        this.threadPool.shutdownNow();
        this.threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }

    /**
     * Actually runs the job.
     *
     * @param job a Job to run
     */
    private void runJob(Job job) {
        // remove the job from the queued queue
        queuedJobs.remove(job);

        // before actually firing up the run thread,
        // disassociate the JobTrace from the current UnitOfWork.
        job.getJobTrace().separateFromCurrentUnitOfWork();

        // fire up the thread
        this.threadPool.execute(job);
    }


    /**
     * Is a necessary license for running this job present and valid?
     * @return true if the license server says the system is licensed
     */
    protected boolean isLicenseValid() {
        return LicenseService.getInstance().isLicensed();
    }
} // JobServiceServer
