package com.torrotix.anthill3.services.cleanup;

import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.jobtrace.vanilla.NonAgentVanillaJobRequest;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectFactory;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.singleton.cleanup.Cleanup;
import com.torrotix.anthill3.domain.singleton.cleanup.CleanupFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.jobdelegates.cleanup.BuildProfileCleanupBuildLivesJobDelegate;
import com.torrotix.anthill3.runtime.jobdelegates.cleanup.CleanupGlobalMiscJobsJobDelegate;
import com.torrotix.anthill3.runtime.jobdelegates.cleanup.CleanupLockableResourcesJobDelegate;
import com.torrotix.anthill3.runtime.jobdelegates.cleanup.OperationalProjectCleanupMiscJobsJobDelegate;
import com.torrotix.anthill3.runtime.jobdelegates.cleanup.OperationalProjectCleanupWorkflowsJobDelegate;
import com.torrotix.anthill3.runtime.jobdelegates.cleanup.ProjectCleanupMiscJobsAndRequestsJobDelegate;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.services.build.ProfileDependencyCache;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.anthill3.services.jobs.JobDelegate;
import com.torrotix.anthill3.services.jobs.JobEndedEvent;
import com.torrotix.anthill3.services.jobs.JobException;
import com.torrotix.anthill3.services.jobs.JobRequest;
import com.torrotix.anthill3.services.jobs.JobService;
import com.torrotix.commons.dag.Graph;
import com.torrotix.commons.dag.Vertex;
import com.torrotix.commons.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

/**
 * This runnable performs the cleanup tasks for the cleanup service server.
 * The runnable listens to job events as it must "synchronously launch" cleanup jobs.
 * Each cleanup task is run as a job and waited for, so that cleanup tasks do not run concurrently.
 */
class CleanupRunnable implements Runnable, EventListener {

    /**
     * The cleanup service that initiated this thread.
     */
    private CleanupServiceServer service;

    /**
     * The requester of the cleanup, passed on to the launched jobs.
     */
    private Persistent requester;

    /**
     * The active request, or null if not waiting on an active request.
     * The thread is essentially "synchronously" dealing with requests by waiting for them to end asynchronously.
     * This field must be accessed within synchronization.
     */
    private JobRequest activeRequest;

    /**
     * Constructor.
     *
     * @param service The cleanup service that is initiating this runnable.
     * @param requester The requester of the cleanup.
     */
    private CleanupRunnable(CleanupServiceServer service, Persistent requester) {
        super();
        
        this.service = service;
        this.requester = requester;
    }

    /**
     * See Runnable.
     */
    public void run() {
        try {
            // Captured once, so every cutoff date below is measured from the start of the run, not
            // from when its step begins.
            long start = System.currentTimeMillis();
            // The unit of work and the event listener must both exist before the first job is
            // launched. If a JobEndedEvent arrives before registration, activeRequest is never
            // cleared and runJobAndWait waits forever.
            CleanupService.log.info("Starting cleanup");

            // set up the unit of work for kicking off jobs and starting our work
            UnitOfWork.create(UserFactory.getSystemUser());
            
            // get the current cleanup configuration
            Cleanup cleanup = getCleanup();

            // listen for job events
            EventService.getInstance().registerEventListener(this);

            // clean up as needed based on the configuration
            cleanupProjectMiscJobsAndRequests();
            
            // -1 means keep forever. Any other value is subtracted in days, and 0 gives a cutoff
            // equal to the start time. For example, keeping 30 days gives a cutoff exactly 30
            // calendar days before start, at the same time of day. Calendar.add rolls across month
            // and year boundaries.
            if (cleanup.getDaysToKeepOperationMiscJobs() == -1) {
                CleanupService.log.info("Not cleaning up operation miscellaneous jobs."
                                + " Clean up is set to keep forever.");
            }
            else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(start);
                cal.add(Calendar.DAY_OF_YEAR, -cleanup.getDaysToKeepOperationMiscJobs());
                
                // Global and per-project operation misc jobs share the same cutoff.
                cleanupGlobalMiscJobs(cal.getTime());
                cleanupOperationMiscJobs(cal.getTime());
            }
            
            // Active build lives are cleaned first, walked in dependency order. Profiles of
            // inactive projects are cleaned afterwards.
            cleanupBuildLives();
            cleanupInactiveProjectBuildLives();
            
            if (cleanup.getDaysToKeepOperationWorkflows() == -1) {
                CleanupService.log.info("Not cleaning up operation workflows."
                                + " Clean up is set to keep forever.");
            }
            else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(start);
                cal.add(Calendar.DAY_OF_YEAR, -cleanup.getDaysToKeepOperationWorkflows());
                
                cleanupOperationalWorkflows(cal.getTime());
            }
            
            if (cleanup.getDaysToKeepLockableResources() == -1) {
                CleanupService.log.info("Not cleaning up lockable resources. Clean up is set to keep forever.");
            }
            else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(start);
                cal.add(Calendar.DAY_OF_YEAR, -cleanup.getDaysToKeepLockableResources());
                
                cleanupLockableResources(cal.getTime());
            }
            
            long duration = System.currentTimeMillis() - start;
            CleanupService.log.info("Cleanup completed in " + formatDuration(duration));
        }
        catch (Throwable t) {
            // Most steps catch and log their own failures, so one failing project or profile does
            // not stop the run. Some failures still propagate here and skip every later step:
            // failing to restore the configuration, a JobException from cleanupGlobalMiscJobs, or
            // an exception while building the profile graph.
            CleanupService.log.error("Exception during cleanup execution: " + t.toString(), t);
        }
        finally {
            // stop listening for events
            EventService.getInstance().removeEventListener(this);
            
            // clean up our thread context
            if (UnitOfWork.hasCurrent()) {
                try {
                    // A failed commit is only logged, so the notification to the service below
                    // still happens.
                    UnitOfWork.getCurrent().commitAndClose();
                }
                catch (PersistenceException e) {
                    CleanupService.log.error("Exception during cleanup execution: " + e.toString(), e);
                }
            }
            
            // notify the server that this runnable is all done
            synchronized (service) {
                // Always reached, whatever happened above, and done while holding the service's
                // monitor.
                getService().cleanupThread = null;
            }
        }
    }
    
    /**
     * @return the service
     */
    protected CleanupServiceServer getService() {
        return service;
    }
    
    /**
     * @return the requester
     */
    protected Persistent getRequester() {
        return requester;
    }
    
    /**
     * @return The current clean up settings.
     */
    protected Cleanup getCleanup() throws PersistenceException {
        return CleanupFactory.getInstance().restore();
    }
    
    /**
     * Clean up old build lives, walking the build profiles in dependency order.
     */
    protected void cleanupBuildLives() {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        
        try {
            // Profiles are collected first and jobs are launched afterwards, so the whole graph
            // walk finishes before any cleanup job runs.
            ArrayList<BuildProfile> toClean = new ArrayList<BuildProfile>();
            
            Graph<BuildProfile> graph = ProfileDependencyCache.toBuildProfileGraph();
            // Layered walk: take the vertices returned as sources, sort them, remove them from the
            // graph, then ask again. Profiles end up queued layer by layer, each layer in
            // comparator order. The loop ends when no source vertices remain.
            Vertex<BuildProfile>[] vertices = graph.getSourceVertexArray(); 
            while (vertices != null && vertices.length > 0) {
                Arrays.sort(vertices, new BuildProfileVertexComparator());
                
                for (Vertex<BuildProfile> vertex : vertices) {
                    // Removed before the template check, so a skipped template profile still
                    // releases the profiles that depend on it for later layers.
                    graph.removeVertex(vertex, false);
                    
                    BuildProfile profile = vertex.getData();
                    
                    if (profile.getProject().isTemplate()) {
                        CleanupService.log.info("Skipping cleanup of template project '"
                                + profile.getProjectAndWorkflowName() + "' build lives.");
                    }
                    else {
                        toClean.add(profile);
                    }
                }
                
                vertices = graph.getSourceVertexArray();
            }
            
            int i = 0;
            for (BuildProfile profile : toClean) {
                i++;
                // The thread name shows progress, for example "profile 1,234 of 5,000", since %,d
                // groups digits. The original name is restored in finally.
                thread.setName(String.format("%s: buildlives: profile %,d of %,d",
                                threadName, i, toClean.size()));
                
                try {
                    // Each profile's failure is logged and the loop moves on to the next profile.
                    cleanupBuildProfileBuildLives(profile);
                }
                catch (Exception e) {
                    CleanupService.log.error("Exception during cleanup execution of "
                                    + profile.getProjectAndWorkflowName()
                                    + ": " + e.toString(), e);
                }
            }
        }
        finally {
            thread.setName(threadName);
        }
    }
    
    /**
     * Clean up build lives of inactive projects.
     */
    protected void cleanupInactiveProjectBuildLives() {
        try {
            ArrayList<BuildProfile> toClean = new ArrayList<BuildProfile>();
            for (Project project : ProjectFactory.getInstance().restoreAll()) {
                if (!project.isActive()) {
                    for (Workflow workflow : WorkflowFactory.getInstance().restoreAllForProject(project)) {
                        // Only originating workflows contribute a build profile here.
                        if (workflow.isOriginating()) {
                            BuildProfile buildProfile = workflow.getBuildProfile();
                            toClean.add(buildProfile);
                        }
                    }
                }
            }
            
            // Profiles are collected before the thread is renamed. A PersistenceException while
            // restoring projects or workflows skips this whole step.
            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            try {
                int i = 0;
                for (BuildProfile profile : toClean) {
                    i++;
                    thread.setName(String.format("%s: inactive buildlives: profile %,d of %,d",
                                    threadName, i, toClean.size()));
                    
                    try {
                        cleanupBuildProfileBuildLives(profile);
                    }
                    catch (Exception e) {
                        CleanupService.log.error("Exception during cleanup execution of "
                                        + profile.getProjectAndWorkflowName()
                                        + ": " + e.toString(), e);
                    }
                }
            }
            finally {
                thread.setName(threadName);
            }
        }
        catch (PersistenceException e) {
            CleanupService.log.error("Exception during cleanup execution: " + e.toString(), e);
        }
    }
    
    /**
     * Cleanup the build lives for the given profile by launching a job and waiting for completion.
     * 
     * @param profile The profile to cleanup.
     *            
     * @throws JobException If there is a problem launching the job.
     * @throws RequiredAgentOfflineException If the required agent is offline.
     */
    protected void cleanupBuildProfileBuildLives(BuildProfile profile)
    throws JobException, RequiredAgentOfflineException {
        JobDelegate delegate = new BuildProfileCleanupBuildLivesJobDelegate(profile);

        String name = "Cleanup '" + profile.getName() + "' Build Lives";
        NonAgentVanillaJobRequest request = new NonAgentVanillaJobRequest(name,
                profile.getProject(), RequestSourceEnum.SCHEDULED, getRequester(),
                delegate);

        CleanupService.log.info("Launching " + name);
        runJobAndWait(request);
    }

    /**
     * For each project, clean up the misc jobs and build requests.
     */
    protected void cleanupProjectMiscJobsAndRequests() {
        // iterate over all projects, cleaning up the misc jobs and requests
        try {
            // Only life-cycle-based projects are handled here. Template and inactive projects are
            // skipped below.
            Project[] projects = ProjectFactory.getInstance().restoreAllLifeCycleBased();
            
            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            try {
                int i = 0;
                for (Project project : projects) {
                    i++;
                    thread.setName(String.format("%s: misc jobs/requests: project %,d of %,d",
                                    threadName, i, projects.length));
                    
                    if (project.isTemplate()) {
                        CleanupService.log.info("Skipping cleanup of template project '"
                                + project.getName() + "' miscellaneous jobs and requests.");
                    }
                    else if (!project.isActive()) {
                        CleanupService.log.info("Skipping cleanup of inactive project '"
                                + project.getName() + "' miscellaneous jobs and requests.");
                    }
                    else {
                        try {
                            cleanupProjectMiscJobsAndRequests(project);
                        }
                        catch (Exception e) {
                            CleanupService.log.error("Exception during cleanup execution: "
                                            + e.toString(), e);
                        }
                    }
                }
            }
            finally {
                thread.setName(threadName);
            }
        }
        catch (PersistenceException e) {
            CleanupService.log.error("Exception during cleanup execution: " + e.toString(), e);
        }
    }
    
    /**
     * Clean up global misc jobs by launching a job and waiting for completion.
     * 
     * @param lastUsedLimit Clean up misc jobs older than this date.
     *            
     * @throws JobException If there is a problem launching the job.
     * @throws RequiredAgentOfflineException If the required agent is offline.
     */
    protected void cleanupGlobalMiscJobs(Date lastUsedLimit)
    throws JobException, RequiredAgentOfflineException {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        
        try {
            thread.setName(threadName + ": global misc jobs");
            
            JobDelegate delegate = new CleanupGlobalMiscJobsJobDelegate(lastUsedLimit);

            String name = "Cleanup Global Misc Jobs";
            // A null project means the job is not tied to any project.
            NonAgentVanillaJobRequest request = new NonAgentVanillaJobRequest(name,
                            (Project) null, RequestSourceEnum.SCHEDULED, getRequester(),
                            delegate);

            CleanupService.log.info("Launching " + name);
            runJobAndWait(request);
        }
        finally {
            thread.setName(threadName);
        }
    }
    
    /**
     * Clean up misc jobs and build requests by launching a job and waiting for completion.
     * 
     * @param project The project to cleanup.
     *            
     * @throws JobException If there is a problem launching the job.
     * @throws RequiredAgentOfflineException If the required agent is offline.
     */
    protected void cleanupProjectMiscJobsAndRequests(Project project)
    throws JobException, RequiredAgentOfflineException {
        JobDelegate delegate = new ProjectCleanupMiscJobsAndRequestsJobDelegate(project);

        String name = "Cleanup '" + project.getName() + "' Misc Jobs And Requests";
        NonAgentVanillaJobRequest request = new NonAgentVanillaJobRequest(name,
                        project, RequestSourceEnum.SCHEDULED, getRequester(), delegate);

        CleanupService.log.info("Launching " + name);
        runJobAndWait(request);
    }
    
    /**
     * Clean up old miscellaneous jobs.
     * 
     * @param dateLimit The oldest date to keep.
     *            
     */
    protected void cleanupOperationMiscJobs(Date dateLimit) {
        // iterate over all projects, cleaning up the misc jobs
        try {
            // Non-life-cycle-based (operation) projects. Inactive ones are skipped.
            Project[] projects = ProjectFactory.getInstance().restoreAllNonLifeCycleBased();
            
            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            
            try {
                int i = 0;
                for (Project project : projects) {
                    i++;
                    thread.setName(String.format("%s: op misc jobs: project %,d of %,d",
                                    threadName, i, projects.length));
                    
                    if (!project.isActive()) {
                        CleanupService.log.info("Skipping cleanup of inactive project '"
                                        + project.getName() + "' miscellaneous jobs.");
                    }
                    else {
                        try {
                            cleanupOperationProjectMiscJobs(project, dateLimit);
                        }
                        catch (Exception e) {
                            CleanupService.log
                            .error(
                                    "Exception during cleanup execution: "
                                            + e.toString(),
                                    e);                            }
                    }
                }
            }
            finally {
                thread.setName(threadName);
            }
        }
        catch (PersistenceException e) {
            CleanupService.log.error("Exception during cleanup execution: " + e.toString(), e);
        }
    }
    
    /**
     * Clean up miscellaneous jobs for the given project by launching a job and
     * waiting for completion.
     * 
     * @param project The operation project to cleanup.
     * @param dateLimit The oldest date to keep.
     *            
     * @throws JobException If there is a problem launching the job.
     * @throws RequiredAgentOfflineException If the required agent is offline.
     */
    protected void cleanupOperationProjectMiscJobs(Project project, Date dateLimit)
    throws JobException, RequiredAgentOfflineException {
        JobDelegate delegate = new OperationalProjectCleanupMiscJobsJobDelegate(project,
                        dateLimit);

        String name = "Cleanup '" + project.getName() + "' Misc Jobs";
        NonAgentVanillaJobRequest request = new NonAgentVanillaJobRequest(name,
                project, RequestSourceEnum.SCHEDULED, getRequester(), delegate);

        CleanupService.log.info("Launching " + name);
        runJobAndWait(request);
    }
    
    /**
     * Clean up all operation project workflows that are older than the given
     * date limit. This is done by starting a job for each operation project and
     * waiting for it to finish.
     * 
     * @param dateLimit Delete workflows with an ended date before this limit.
     *            
     */
    protected void cleanupOperationalWorkflows(final Date dateLimit) {
        CleanupService.log.info("Cleaning up operation workflows before " + dateLimit);

        try {
            Project[] opProjects = ProjectFactory.getInstance().restoreAllNonLifeCycleBased();
            // With no operation projects, returns before the thread is renamed.
            if (opProjects == null || opProjects.length == 0) {
                CleanupService.log.info("No operation projects to clean up.");

                return;
            }
            
            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            
            try {
                int i = 0;
                for (Project opProject : opProjects) {
                    i++;
                    thread.setName(String.format("%s: op workflows: project %,d of %,d",
                                    threadName, i, opProjects.length));
                    
                    try {
                        cleanupOperationalProjectWorkflows(opProject, dateLimit);
                    }
                    catch (Exception e) {
                        CleanupService.log.error("Exception during cleanup execution: " + e.toString(), e);
                    }
                }
            }
            finally {
                thread.setName(threadName);
            }
        }
        catch (PersistenceException e) {
            CleanupService.log.error("Exception during operation workflow cleanup execution: " + e.toString(), e);
        }
    }

    /**
     * Clean up workflows of the given operation project by launching a job and
     * waiting for completion.
     * 
     * @param project The operation project to cleanup.
     * @param dateLimit Delete workflows with an ended date before this limit.
     *
     * @throws JobException If there is a problem launching the job.
     * @throws RequiredAgentOfflineException If the required agent is offline.
     */
    protected void cleanupOperationalProjectWorkflows(Project project, Date dateLimit)
    throws JobException, RequiredAgentOfflineException {
        // Inactive projects are filtered here rather than by the caller, and are only logged at
        // debug level.
        if (project.isActive()) {
            JobDelegate delegate = new OperationalProjectCleanupWorkflowsJobDelegate(project,
                            dateLimit);

            String name = "Cleanup '" + project.getName() + "' Workflows";
            NonAgentVanillaJobRequest request = new NonAgentVanillaJobRequest(name,
                    project, RequestSourceEnum.SCHEDULED, getRequester(), delegate);

            CleanupService.log.info("Launching " + name);
            runJobAndWait(request);
        }
        else {
            CleanupService.log.debug("Skipping cleanup of operation project '" + project.getName()
                            + "' because its inactive.");
        }
    }
    
    /**
     * Clean up unused lockable resources with a last used date older than
     * the lastUsedLimit.
     * @param lastUsedLimit The date that dictates if the lockable resource is
     * too old and needs to be cleaned up.
     *            
     */
    protected void cleanupLockableResources(Date lastUsedLimit) {
        try {
            CleanupService.log.info("Cleaning up lockable resources with a last used date older than "
                            + lastUsedLimit);
            
            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            
            try {
                thread.setName(threadName + ": lockable resources");
                
                JobDelegate delegate = new CleanupLockableResourcesJobDelegate(lastUsedLimit);

                String name = "Cleanup Unused Lockable Resources";
                NonAgentVanillaJobRequest request = new NonAgentVanillaJobRequest(name,
                                (Project) null, RequestSourceEnum.SCHEDULED, getRequester(),
                                delegate);

                CleanupService.log.info("Launching " + name);
                runJobAndWait(request);
            }
            finally {
                thread.setName(threadName);
            }
        }
        catch (Exception e) {
            // Catches every Exception, so a lockable-resource failure is logged and never reaches
            // run's handler.
            CleanupService.log.error("Exception during cleanup execution: " + e.toString(), e);
        }
    }

    /**
     * Launch the given job and wait for it to be done.
     * 
     * @param request The job to run and wait for.
     *            
     * @throws JobException If there is an exception running the job.
     * @throws RequiredAgentOfflineException If the required agent is offline.
     */
    protected void runJobAndWait(JobRequest request)
    throws JobException, RequiredAgentOfflineException {
        // synchronize everything to avoid threading issues with notify/wait behavior
        synchronized (this) {
            // remember which request we're looking for
            setWaitingOnRequest(request);
            
            // and run it
            JobService.getInstance().run(request);
            
            // wait until it ends
            while (isWaitingOnRequest()) {
                // The monitor is held from launch until wait() releases it. handleEvent must take
                // the same monitor to clear the request, so a job that ends straight after launch
                // cannot slip its notification in before the wait starts.
                try {
                    // The loop rechecks the condition after every wakeup, because notifyAll and
                    // spurious wakeups can return early while the request is still pending.
                    wait();
                }
                catch (InterruptedException e) {
                    // Interruption does not end the wait. Only the end event of the awaited job
                    // clears the request and exits the loop.
                    Thread.interrupted();
                }
            }
        }
    }
    
    /**
     * @return true if the server is waiting for an event related to a job request.
     */
    protected boolean isWaitingOnRequest() {
        // A null request means nothing is awaited.
        return getWaitingOnRequest() != null;
    }

    /**
     * @return The job request that this runnable is waiting for, or null if not applicable.
     * This method assumes all synchronization has been handled by the caller.
     */
    protected JobRequest getWaitingOnRequest() {
        return activeRequest;
    }

    /**
     * Set the job request that the server is waiting for.
     * This method assumes all synchronization has been handled by the caller.
     * 
     * @param request The job request that the server should wait for.
     */
    protected void setWaitingOnRequest(JobRequest request) {
        activeRequest = request;
    }

    /**
     * @param event A JobEndedEvent.
     * @return if the event was for the server's request that its waiting for.
     */
    protected boolean isWaitingOnEvent(JobEndedEvent event) {
        // Only the ended job's own request matches. End events for any other job are ignored.
        return ObjectUtil.isEqual(activeRequest, event.getJob().getRequest());
    }
    
    /**
     * See EventListener.
     * When the job being waited for ends, this clears the awaited job request
     * and wakes up all threads waiting in the server.
     */
    public void handleEvent(EventObject event) {
        // Events of any other type are ignored.
        if (event instanceof JobEndedEvent) {
            JobEndedEvent jobEndedEvent = (JobEndedEvent) event;
            
            if (isWaitingOnEvent(jobEndedEvent)) {
                // Clearing and notifying happen under the same monitor that runJobAndWait waits
                // on, which notifyAll requires.
                synchronized (this) {
                    // now we are not waiting anymore
                    setWaitingOnRequest(null);
                    
                    // and all other threads that were waiting decide if they should continue to wait
                    notifyAll();
                }
            }
        }
    }
    
    /**
     * See EventListener.
     */
    public Class getEventClass() {
        return JobEndedEvent.class;
    }
    
    /**
     * See EventListener.
     */
    public Criteria[] getCriteria() {
        return null;
    }

    /**
     * Formats as hours:mm:ss and truncates milliseconds, e.g. 3,725,400 ms gives 3725 s, then 5 s,
     * 62 min leaving 2 min, and 1 h, printed as "1:02:05". Hours do not wrap, so 100 hours prints
     * "100:00:00".
     */
    private String formatDuration(long duration) {
        duration = duration / 1000;
        
        long secs = duration % 60;
        duration = duration / 60;
        
        long mins = duration % 60;
        duration = duration / 60;
        
        long hours = duration;
        
        return String.format("%d:%02d:%02d", hours, mins, secs);
    }
}
