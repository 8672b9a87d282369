/*
 * Runs one data-retention cleanup pass at a time on a background daemon thread, launching a series
 * of cleanup jobs one after another and blocking on each until it ends. runCleanup starts the
 * thread only when none is running, and the thread clears the shared cleanupThread field under the
 * same service lock when it finishes. The runnable opens a unit of work as the system user and
 * listens for job-ended events. Each stage builds a non-agent job request around a cleanup job
 * delegate and waits in runJobAndWait until handleEvent sees the matching JobEndedEvent. Stages
 * run in a fixed order: project misc jobs and requests, global and operation misc jobs, build
 * lives in dependency order, inactive-project build lives, operation workflows, then lockable
 * resources.
 */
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
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

public class CleanupServiceServer extends CleanupService {
    
    /**
     * Non-null while a cleanup pass is running. It is only set in the synchronized runCleanup and
     * cleared inside synchronized(service), so both use the service monitor.
     */
    Thread cleanupThread;
    
    /**
     * Carries one cleanup pass and is also the event listener that wakes it. activeRequest is the
     * handshake between the cleanup thread, which waits, and the thread delivering JobEndedEvents,
     * which clears it.
     */
    private static class CleanupRunnable implements Runnable, EventListener {

        private CleanupServiceServer service;
        private Persistent requester;
        /**
         * Request currently being waited on; non-null only while runJobAndWait is blocked, and set
         * back to null by handleEvent when that job ends.
         */
        private JobRequest activeRequest;
        
        private CleanupRunnable(CleanupServiceServer service, Persistent requester) {
            this.service = service;
            this.requester = requester;
        }
        
        public void run() {
            try {
                // Opened here and committed and closed in the finally block, so every stage below
                // runs inside this one unit of work as the system user.
                UnitOfWork.create(UserFactory.getSystemUser());
                log.info("Running cleanup");
                // Captured once so all three retention cutoffs below are measured from the same
                // instant, however long the earlier stages take.
                Date date = new Date();
                // Settings are read before the listener is registered; if restore throws, the
                // Throwable catch logs it and no job is launched.
                Cleanup cleanup = getCleanup();
                
                // register for job ended events
                EventService.getInstance().registerEventListener(this);
                
                // Clean up project miscellaneous jobs and requests
                cleanupProjectMiscJobsAndRequests();

                // Clean up operation miscellaneous jobs
                if (cleanup.getDaysToKeepOperationMiscJobs() == -1) {
                    // A retention of -1 days disables this stage entirely; the global and
                    // per-project misc job cleanups are both skipped.
                    log.info("Not cleaning up operation miscellaneous jobs."
                            + " Clean up is set to keep forever.");
                }
                else {
                    // Cutoff is the pass start minus the retention days. For example, on day 40 of
                    // the year with 30 days to keep, the cutoff falls on day 10; Calendar.add
                    // rolls back into the previous year when the result would go below day 1.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.DAY_OF_YEAR, 
                            -cleanup.getDaysToKeepOperationMiscJobs());
                    // Caught separately so that a failing global job does not stop the per-project
                    // operation misc job cleanup on the next line, which uses the same cutoff.
                    try {
                        cleanupGlobalMiscJobs(cal.getTime());
                    }
                    catch (Exception e) {
                        log.error("Exception during cleanup execution: " + e.toString(), e);
                    }
                    cleanupOperationMiscJobs(cal.getTime());
                }

                // Clean up project build lives
                cleanupBuildLives();
                
                // Clean up inactive project build lives.
                cleanupInactiveProjectBuildLives();
                
                // Clean up operation workflows
                if (cleanup.getDaysToKeepOperationWorkflows() == -1) {
                    log.info("Not cleaning up operation workflows. "
                            + "Clean up is set to keep forever.");
                }
                else {
                    // Same cutoff arithmetic as above, using the workflow retention setting; -1
                    // skips the stage.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.DAY_OF_YEAR, 
                            -cleanup.getDaysToKeepOperationWorkflows());
                    cleanupOperationalWorkflows(cal.getTime());
                }
                
                // Clean up lockable resources
                if (cleanup.getDaysToKeepLockableResources() == -1) {
                    log.info("Not cleaning up lockable resources. "
                            + "Clean up is set to keep forever.");
                }
                else {
                    // Same cutoff arithmetic, using the lockable resource retention setting; -1
                    // skips the stage.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.DAY_OF_YEAR, 
                            -cleanup.getDaysToKeepLockableResources());
                    cleanupLockableResources(cal.getTime());
                }
            }
            catch (Throwable t) {
                // Reached only by exceptions a stage does not catch itself, such as a failure
                // restoring the settings or building the profile graph; the remaining stages of
                // this pass are then skipped.
                log.error("Exception during cleanup execution: " + t.toString(), t);
            }
            finally {
                // unregister for job ended events
                EventService.getInstance().removeEventListener(this);
                
                // Commits whatever unit of work is still current. A commit failure is only logged,
                // so the listener removal above and the thread reset below still happen.
                if (UnitOfWork.hasCurrent()) {
                    try {
                        UnitOfWork.getCurrent().commitAndClose();
                    }
                    catch (PersistenceException e) {
                        log.error("Exception during cleanup execution: " + e.toString(), e);
                    }
                }
                
                // Done last and under the service monitor that runCleanup synchronizes on, so a
                // new pass can only start after this one has unregistered its listener and closed
                // its unit of work.
                synchronized(service) {
                    getService().cleanupThread = null;
                }
            }
        }
        
        protected CleanupServiceServer getService() {
            return service;
        }

        protected Persistent getRequester() {
            return requester;
        }
        
        /**
         * Restored fresh on every pass, so changes to the retention settings take effect on the
         * next run.
         */
        protected Cleanup getCleanup() throws PersistenceException {
            return CleanupFactory.getInstance().restore();
        }

        /**
         * Clean up the build lives of all BuildProfiles by walking the profile
         * dependency graph. Each pass cleans up the current source vertices and
         * then removes them from the graph, until no vertices are left.
         * Profiles of template projects are skipped.
         */
        protected void cleanupBuildLives() {
            // Each pass takes the current source vertices, cleans them, and removes them, so a
            // profile is only reached once the vertices ahead of it in the graph are gone.
            Graph<BuildProfile> profileGraph = ProfileDependencyCache.toBuildProfileGraph();

            Vertex<BuildProfile>[] vertices = profileGraph.getSourceVertexArray();
            
            // Ends when the graph yields no more source vertices. Every vertex taken in one
            // iteration is removed, so each iteration shrinks the graph.
            while (vertices != null && vertices.length > 0) {
                //cleanup vertices in alphabetical order
                Arrays.sort(vertices, new BuildProfileVertexComparator());
                
                // Raw Vertex type, hence the cast to BuildProfile when reading its data.
                for (Vertex vertex : vertices) {
                    // Logs how many vertices are still left in the graph, including the current
                    // batch.
                    log.debug("originating workflows for cleanup: " 
                            + profileGraph.getVertexCount());

                    BuildProfile profile = (BuildProfile) vertex.getData();

                    if (profile.getProject().isTemplate()) {
                        log.info("Skipping cleanup of template project '" 
                                + profile.getProjectAndWorkflowName() 
                                + "' build lives.");
                    }
                    else {
                        try {
                            cleanupBuildProfileBuildLives(profile);
                        }
                        catch (Exception e) {
                            log.error("Exception during cleanup execution of " 
                                    + profile.getProjectAndWorkflowName() + ": " 
                                    + e.toString(), e);
                        }
                    }
                    // Removed whether the profile was skipped, cleaned, or failed, so template or
                    // failing profiles never hold back the vertices that follow them.
                    profileGraph.removeVertex(vertex, false);
                }
                vertices = profileGraph.getSourceVertexArray();
            }
        }
        
        /**
         * Clean up build lives of all originating workflows in inactive
         * projects.
         */
        protected void cleanupInactiveProjectBuildLives() {
            // Collects every profile first and launches jobs afterwards. A PersistenceException
            // while restoring projects or workflows aborts the whole stage before any job runs,
            // while a failing job only skips its own profile.
            try {
                List<BuildProfile> inactiveProjectBuildProfileList = new ArrayList<BuildProfile>();
                
                Project projects[] = ProjectFactory.getInstance().restoreAll();
                
                for (Project project : projects) {
                    if (!project.isActive()) {
                        Workflow[] workflows = WorkflowFactory.getInstance()
                                .restoreAllForProject(project);
                        
                        for (Workflow workflow : workflows) {
                            // Only originating workflows contribute a build profile; other
                            // workflows of an inactive project are ignored.
                            if (workflow.isOriginating()) {
                                BuildProfile buildProfile = workflow
                                        .getBuildProfile();
                                inactiveProjectBuildProfileList
                                        .add(buildProfile);
                            }
                        }
                    }
                }
                
                for (BuildProfile profile : inactiveProjectBuildProfileList) {
                    try {
                        cleanupBuildProfileBuildLives(profile);
                    }
                    catch (Exception e) {
                        log.error("Exception during cleanup execution of " 
                                + profile.getProjectAndWorkflowName() + ": " 
                                + e.toString(), e);
                    }
                }
            }
            catch (PersistenceException e) {
                log.error("Exception during cleanup execution: " + e.toString(), e);
            }
        }

        @SuppressWarnings("deprecation")
        protected void cleanupBuildProfileBuildLives(BuildProfile profile) 
        throws JobException, RequiredAgentOfflineException {
            // Each profile gets its own job, scoped to the profile's project and marked as a
            // scheduled request from the pass's requester. Job errors propagate to the calling
            // loop, which logs them per profile.
            JobDelegate delegate = new BuildProfileCleanupBuildLivesJobDelegate(profile);
            String name = "Cleanup '" + profile.getName() + "' Build Lives";
            NonAgentVanillaJobRequest request = new NonAgentVanillaJobRequest(name, 
                    profile.getProject(), RequestSourceEnum.SCHEDULED, getRequester(), 
                    delegate);

            log.info("Launching " + name);
            runJobAndWait(request);
        }

        /**
         * Clean up the misc jobs and requests of each life-cycle based project.
         * Templates and inactive projects are skipped.
         */
        protected void cleanupProjectMiscJobsAndRequests() {
            // Templates are checked before activity, so an inactive template is logged as a
            // template. Each project's job failure is caught per project so the loop continues.
            try {
                Project projects[] = 
                    ProjectFactory.getInstance().restoreAllLifeCycleBased();
                
                for (Project project : projects) {
                    if (project.isTemplate()) {
                        log.info("Skipping cleanup of template project '" 
                                + project.getName() 
                                + "' miscellaneous jobs and requests.");
                    }
                    else if (!project.isActive()) {
                        log.info("Skipping cleanup of inactive project '" 
                                + project.getName() 
                                + "' miscellaneous jobs and requests.");
                    }
                    else {
                        try {
                            cleanupProjectMiscJobsAndRequests(project);
                        }
                        catch (Exception e) {
                            log.error(
                                "Exception during cleanup execution: " 
                                + e.toString(), e);
                        }
                    }
                }
            }
            catch (PersistenceException e) {
                log.error("Exception during cleanup execution: " + e.toString(), e);
            }
        }
        

        @SuppressWarnings("deprecation")
        protected void cleanupGlobalMiscJobs(Date lastUsedLimit) 
        throws JobException, RequiredAgentOfflineException {
            JobDelegate delegate = 
                new CleanupGlobalMiscJobsJobDelegate(lastUsedLimit);
            String name = "Cleanup Global Misc Jobs";
            // A null project makes this a job not tied to any project; the cast selects the
            // constructor that takes a Project.
            NonAgentVanillaJobRequest request = new NonAgentVanillaJobRequest(name, 
                (Project) null, RequestSourceEnum.SCHEDULED, getRequester(), delegate);

            log.info("Launching " + name);
            runJobAndWait(request);
        }

        @SuppressWarnings("deprecation")
        protected void cleanupProjectMiscJobsAndRequests(Project project) 
        throws JobException, RequiredAgentOfflineException {
            JobDelegate delegate = 
                new ProjectCleanupMiscJobsAndRequestsJobDelegate(project);
            String name = "Cleanup '" + project.getName() + "' Misc Jobs And Requests";
            NonAgentVanillaJobRequest request = new NonAgentVanillaJobRequest(name, 
                project, RequestSourceEnum.SCHEDULED, getRequester(), delegate);

            log.info("Launching " + name);
            runJobAndWait(request);
        }

        protected void cleanupOperationMiscJobs(Date dateLimit) {
            try {
                // Operation projects are the non-life-cycle-based ones; inactive ones are skipped
                // with an info log. Template status is not checked here.
                Project projects[] = ProjectFactory.getInstance().restoreAllNonLifeCycleBased();
                
                for (Project project : projects) {
                    if (!project.isActive()) {
                        log.info("Skipping cleanup of inactive project '" 
                                + project.getName() 
                                + "' miscellaneous jobs.");
                    }
                    else {
                        try {
                            cleanupOperationProjectMiscJobs(project, dateLimit);
                        }
                        catch (Exception e) {
                            log.error("Exception during cleanup execution: " + e.toString(), e);
                        }
                    }
                }
            }
            catch (PersistenceException e) {
                log.error("Exception during cleanup execution: " + e.toString(), e);
            }
        }

        @SuppressWarnings("deprecation")
        protected void cleanupOperationProjectMiscJobs(Project project, Date dateLimit) 
        throws JobException, RequiredAgentOfflineException {
            JobDelegate delegate = new OperationalProjectCleanupMiscJobsJobDelegate(project, dateLimit);
            String name = "Cleanup '" + project.getName() + "' Misc Jobs";
            NonAgentVanillaJobRequest request = new NonAgentVanillaJobRequest(name, project, 
                    RequestSourceEnum.SCHEDULED, getRequester(), delegate);

            log.info("Launching " + name);
            runJobAndWait(request);
        }

        protected void cleanupOperationalWorkflows(Date dateLimit) {
            log.info("Cleaning up operation workflows before " + dateLimit);
            
            try {
                Project[] opProjects = 
                    ProjectFactory.getInstance().restoreAllNonLifeCycleBased();
                
                // A null or empty result only logs and launches no job.
                if (opProjects == null || opProjects.length == 0) {
                    log.info("No operation projects to clean up workflows for.");
                }
                else {
                    for (Project opProject : opProjects) {
                        try {
                            cleanupOperationalProjectWorkflows(opProject, dateLimit);
                        }
                        catch (Exception e) {
                            log.error(
                                "Exception during cleanup execution: " 
                                + e.toString(), e);
                        }
                    }
                }
            }
            catch (PersistenceException e) {
                log.error("Exception during operation workflow cleanup execution: " 
                    + e.toString(), e);
            }
        }

        @SuppressWarnings("deprecation")
        protected void cleanupOperationalProjectWorkflows(Project project, Date dateLimit) 
        throws JobException, RequiredAgentOfflineException {
            // The activity check lives here rather than in the loop, so inactive operation
            // projects are skipped with only a debug-level log.
            if (project.isActive()) {
                JobDelegate delegate = new OperationalProjectCleanupWorkflowsJobDelegate(project, dateLimit);
                String name = "Cleanup '" + project.getName() + "' Workflows";
                NonAgentVanillaJobRequest request = new NonAgentVanillaJobRequest(name, project, 
                        RequestSourceEnum.SCHEDULED, getRequester(), delegate);
    
                log.info("Launching " + name);
                runJobAndWait(request);
            }
            else {
                log.debug("Skipping cleanup of operation project '" 
                        + project.getName() + "' because its inactive.");
            }
        }
        
        @SuppressWarnings("deprecation")
        protected void cleanupLockableResources(Date lastUsedLimit) {
            // Unlike the other job launchers, this one catches its own exceptions, so a failure is
            // logged here and never reaches run.
            try {
                log.info("Cleaning up lockable resources with a last used date older than " 
                    + lastUsedLimit);
                
                JobDelegate delegate = new CleanupLockableResourcesJobDelegate(lastUsedLimit);
                String name = "Cleanup Unused Lockable Resources";
                NonAgentVanillaJobRequest request = new NonAgentVanillaJobRequest(name, 
                    (Project) null, RequestSourceEnum.SCHEDULED, getRequester(), delegate);
    
                log.info("Launching " + name);
                runJobAndWait(request);
            }
            catch (Exception e) {
                log.error("Exception during cleanup execution: " 
                    + e.toString(), e);
            }
        }

        /**
         * Holds this object's monitor from setting the request through starting the job.
         * handleEvent needs the same monitor to clear the request, so even a job that ends
         * immediately cannot notify before wait() has released the monitor, and the wake-up is not
         * lost.
         */
        protected void runJobAndWait(JobRequest request) 
        throws JobException, RequiredAgentOfflineException {
            synchronized (this) {
                // set the request that we are waiting on first
                setWaitingOnRequest(request);
                
                // run the job
                JobService.getInstance().run(request);
                
                // wait for the job ended event
                while (isWaitingOnRequest()) {
                    // wait() sits inside the isWaitingOnRequest loop, so a wake-up that leaves the
                    // request set, spurious or otherwise, just waits again.
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                        // Clears the interrupt flag and keeps waiting, so an interrupt never ends
                        // the wait; only the matching JobEndedEvent does. If run throws, the
                        // exception leaves this method without waiting.
                        Thread.interrupted();
                    }
                }
            }
        }
        
        protected boolean isWaitingOnRequest() {
            return getWaitingOnRequest() != null;
        }

        protected JobRequest getWaitingOnRequest() {
            return activeRequest;
        }

        protected void setWaitingOnRequest(JobRequest request) {
            activeRequest = request;
        }
        
        /**
         * Matches the ended job's request against the one being waited on; ended events for any
         * other job leave activeRequest unchanged.
         */
        protected boolean isWaitingOnEvent(JobEndedEvent event) {
            return ObjectUtil.isEqual(activeRequest, event.getJob().getRequest());
        }

        /**
         * Called on the thread delivering events, not the cleanup thread. Clearing the request and
         * calling notifyAll happen under the same monitor that runJobAndWait waits on.
         */
        public void handleEvent(EventObject event) {
            if (event instanceof JobEndedEvent) {
                JobEndedEvent jobEndedEvent = (JobEndedEvent) event;
                if (isWaitingOnEvent(jobEndedEvent)) {
                    synchronized (this) {
                        setWaitingOnRequest(null);
                        notifyAll();
                    }
                }
            }
        }

        /**
         * Registers this listener for JobEndedEvent; handleEvent still checks the type before
         * casting.
         */
        public Class getEventClass() {
            return JobEndedEvent.class;
        }

        public Criteria[] getCriteria() {
            return null;
        }
    }
    
    
    /**
     * Orders profile vertices by project name, then by workflow name. For example
     * ("Alpha","build") and ("Alpha","deploy") have equal project names, so the workflow
     * comparison gives a negative result and "build" comes first; both come before
     * ("Beta","build"). A null vertex sorts before a non-null one.
     */
    private static class BuildProfileVertexComparator implements Comparator<Vertex<BuildProfile>> {
        @SuppressWarnings("unchecked")
        public int compare(Vertex<BuildProfile> o1, Vertex<BuildProfile> o2) {

            int result = 0;

            if (o1 == null && o2 == null) {
                result = 0;
            }

            if (o1 == null) {
                result = -1;
            }
            else if (o2 == null) {
                result = 1;
            }
            else {
                // String.compareTo compares character codes, so the order is case-sensitive and
                // "Zeta" sorts before "alpha".
                result = o1.getData().getProjectNamedHandle().getName()
                        .compareTo(o2.getData().getProjectNamedHandle().getName());

                if (result == 0) {
                    result = o1.getData().getWorkflowNamedHandle().getName()
                        .compareTo(o2.getData().getWorkflowNamedHandle().getName());
                }
            }

            return result;
        }
        
    }

    /**
     * Returns true if a new pass was started, or false if one is already running, in which case
     * the requester is not used. Being synchronized on the service, it cannot race with the
     * cleanup thread resetting cleanupThread.
     */
    @Override
    public synchronized boolean runCleanup(Persistent requester) {
        if (cleanupThread == null) {
            cleanupThread = 
                new Thread(new CleanupRunnable(this, requester));
            cleanupThread.setName("Cleanup");
            // As a daemon thread, a cleanup pass in progress does not keep the JVM from exiting.
            cleanupThread.setDaemon(true);
            cleanupThread.start();
            return true;
        }
        return false;
    }
}
