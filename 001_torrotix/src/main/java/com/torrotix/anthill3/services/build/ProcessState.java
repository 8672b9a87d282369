package com.torrotix.anthill3.services.build;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.workflow.PRelevantData;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowCaseFactory;
import com.torrotix.anthill3.logging.LoggerInterface;
import com.torrotix.anthill3.services.quietperiod.QuietPeriodService;
import com.torrotix.anthill3.services.quietperiod.QuietPeriodUpdateResult;
import com.torrotix.anthill3.services.quietperiod.RepositoryTriggerQuietPeriodService;
import com.torrotix.anthill3.services.workflow.WorkflowService;
import com.torrotix.codestation2.domain.project.AnthillProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The progress of one originating build request through its request context: the quiet period,
 * the wait for the requests it pulls, and finally the decision to build. Building means creating
 * the build life and the originating workflow case and handing the case to the WorkflowService;
 * otherwise the request ends as failed or as not needing a build life.
 *
 * The quiet period (doQuietPeriod) and the process (doProcess) each run on a pool thread inside
 * their own unit of work; the context calls the handle... methods while holding its lock. The
 * state itself keeps only handles and flags, never persistent objects of another unit of work.
 */
class ProcessState {
    private static final Logger log = Logger.getLogger(ProcessState.class);

    private final RequestContext context;

    /** the request this state processes */
    final Handle requestHandle;

    private final Handle profileHandle;

    /** requests of this context (pulled dependencies) that must complete before this one builds */
    final List<BuildRequest> depRequestList = new LinkedList<BuildRequest>();

    /** dependency profiles whose request could not yet be put into the context */
    final List<BuildProfile> depProfileList = new LinkedList<BuildProfile>();

    /**
     * ids of dependency build lives, built outside this context, that this request waits for.
     * Dependencies outside the context are resolved to their latest completed build life instead,
     * so nothing is added here.
     */
    final List<Long> depBuildLifeList = new LinkedList<Long>();

    /** every request this state has depended on, for restarts */
    private final List<BuildRequest> allDepRequestList = new LinkedList<BuildRequest>();

    /** the profiles of allDepRequestList */
    private final List<Handle> allDepProfileHandleList = new LinkedList<Handle>();

    volatile boolean quietPeriodComplete = false;

    private volatile boolean initialized = false;
    private volatile boolean failed = false;
    private volatile boolean aborted = false;
    private volatile boolean running = false;
    private volatile boolean quietPeriodRunning = false;

    /** set when a dependency built a new build life for this request */
    private volatile boolean dependencyChanged = false;

    /** why the state failed, logged on the request when it is marked failed */
    private volatile String failureMessage = null;

    ProcessState(BuildRequest request, RequestContext context) {
        this.context = context;
        this.requestHandle = Handle.valueOf(request);
        this.profileHandle = Handle.valueOf(request.getBuildProfile());
    }

    //----------------------------------------------------------------------------------------------
    // accessors
    //----------------------------------------------------------------------------------------------

    BuildServicePersistenceHelper getPersistenceHelper() {
        return context.getPersistenceHelper();
    }

    /**
     * @return the request, loaded in the current unit of work
     */
    BuildRequest getBuildRequest() {
        return (BuildRequest) requestHandle.dereference();
    }

    /**
     * @return the profile, loaded in the current unit of work
     */
    BuildProfile getProfile() {
        return (BuildProfile) profileHandle.dereference();
    }

    boolean isInitialized() {
        return initialized;
    }

    boolean isFailed() {
        return failed;
    }

    boolean isQuietPeriodComplete() {
        return quietPeriodComplete;
    }

    /**
     * @return true once the workflow of the request has been started
     */
    boolean isRunning() {
        return running;
    }

    synchronized boolean isWaitingForDependencies() {
        return !depRequestList.isEmpty() || !depProfileList.isEmpty() || !depBuildLifeList.isEmpty();
    }

    /**
     * @return the context requests this request is still waiting for
     */
    synchronized Collection<BuildRequest> getWaitingForRequests() {
        return new ArrayList<BuildRequest>(depRequestList);
    }

    /**
     * @return true if this request depends on the build of the given project
     */
    synchronized boolean isDependentOn(AnthillProject project) {
        BuildProfile depProfile = project.getBuildProfile();
        return allDepProfileHandleList.contains(Handle.valueOf(depProfile))
            || depProfileList.contains(depProfile);
    }

    /**
     * Writes a message into the log of the request, in the current unit of work.
     */
    void logMessage(String message) {
        BuildRequest request = getBuildRequest();
        request.logMessage(message);
        request.setDirty();
    }

    //----------------------------------------------------------------------------------------------
    // lifecycle
    //----------------------------------------------------------------------------------------------

    /**
     * Puts the requests this request pulls into the context and records them as dependencies. Runs
     * in the caller's unit of work, under the context's lock.
     */
    synchronized void initialize() {
        BuildRequest request = getBuildRequest();
        BuildProfile profile = request.getBuildProfile();

        depRequestList.clear();
        depProfileList.clear();

        // Restarted and finished requests keep their state; only new ones pull dependencies.
        boolean isNewRequest = request.getStatus() == null || !request.getStatus().isComplete()
            && !BuildRequestStatusEnum.RESTARTING.equals(request.getStatus());

        if (isNewRequest && !request.isPreflight()) {
            for (Dependency dependency : profile.getAnthillDependencyArray()) {
                BuildProfile depProfile = ((AnthillProject) dependency.getDependency()).getBuildProfile();
                if (depProfile == null) {
                    continue;
                }
                if (context.isProfileFailed(depProfile)) {
                    fail("Dependency " + depProfile.getProjectAndWorkflowName() + " failed");
                }
                else if (dependency.getBuildConditionId() == Dependency.PULL_BUILD) {
                    addDependencyRequest(context.pullRequest(depProfile, request.getUser(),
                        RequestSourceEnum.DEPENDENCY, request, request.isForced()));
                }
                else if (context.containsBuildProfile(depProfile)) {
                    // a dependency built in this same context (for example pushed) is waited for,
                    // so this build uses its new build life
                    addDependencyRequest(context.lookupRequest(depProfile));
                }
            }
        }

        if (isNewRequest && request.getStatus() == null) {
            request.setStatus(BuildRequestStatusEnum.DETERMINING_QUIET_PERIOD);
            request.store();
        }

        initialized = true;
    }

    private void addDependencyRequest(BuildRequest depRequest) {
        if (depRequest == null) {
            return;
        }
        BuildRequestStatusEnum status = depRequest.getStatus();
        if (BuildRequestStatusEnum.FAILED.equals(status)) {
            fail("Dependency request " + context.requestToString(depRequest) + " failed");
        }
        else if (status == null || !status.isComplete()) {
            if (!depRequestList.contains(depRequest)) {
                depRequestList.add(depRequest);
            }
        }
        if (!allDepRequestList.contains(depRequest)) {
            allDepRequestList.add(depRequest);
            allDepProfileHandleList.add(Handle.valueOf(depRequest.getBuildProfile()));
        }
    }

    /**
     * Runs the quiet period of the project for the request, setting its start and workspace dates
     * and whether source changes were found, then reports to the context.
     */
    void doQuietPeriod() {
        BuildRequest request = getBuildRequest();
        QuietPeriodService service = null;
        try {
            if (!failed) {
                LoggerInterface requestLog = newRequestLogger(request);

                request.setStartDate(new BuildRequestStartDateLogic().determineStartDate(request, requestLog));
                if (request.getWorkspaceDate() == null) {
                    request.setWorkspaceDate(new Date());
                }

                service = request.getProject().getQuietPeriodConfig().getQuietPeriodService();
                quietPeriodRunning = true;
                QuietPeriodUpdateResult result = service.updateWorkspaceDate(request);
                quietPeriodRunning = false;

                requestLog.logMessage(result.getLogMessage());
                if (aborted) {
                    fail("Request aborted during the quiet period");
                }
                else {
                    Date quietPeriodDate = result.getQuietPeriodDate();
                    if (quietPeriodDate != null) {
                        request.setQuietPeriodDate(quietPeriodDate);
                        request.setWorkspaceDate(quietPeriodDate);
                    }
                    if (result.isSourceChangeFound()) {
                        request.setSourceChangeFlag(true);
                    }
                    if (isWaitingForDependencies()) {
                        request.setStatus(BuildRequestStatusEnum.WAITING_ON_DEPENDENCY);
                    }
                    quietPeriodComplete = true;
                }
            }
            request.store();
            getPersistenceHelper().commitCurrentUnitOfWork();
        }
        catch (Exception e) {
            log.error("Quiet period failed for request " + requestHandle.getId(), e);
            fail("Quiet period failed: " + e.toString());
        }
        finally {
            quietPeriodRunning = false;
        }
        context.quietPeriodCompleted(this);
    }

    /**
     * Decides whether the request needs a build life. If it does, creates the build life and the
     * originating workflow case and starts the workflow; otherwise marks the request failed or not
     * needed in the context.
     */
    void doProcess() {
        BuildRequest request = getBuildRequest();
        try {
            if (failed || aborted) {
                markFailed(request);
                return;
            }

            BuildRequestStatusEnum status = request.getStatus();
            if (BuildRequestStatusEnum.RESTARTING.equals(status)
                    || BuildRequestStatusEnum.BUILD_LIFE_CREATED.equals(status)) {
                WorkflowCase wcase = WorkflowCaseFactory.getInstance().restoreForBuildRequest(request);
                if (wcase != null) {
                    if (BuildRequestStatusEnum.RESTARTING.equals(status)) {
                        request.setStatus(BuildRequestStatusEnum.BUILD_LIFE_CREATED);
                        request.logMessage("Restarting workflow " + wcase.getProjectAndWorkflowName());
                        request.store();
                        getPersistenceHelper().commitCurrentUnitOfWork();
                        startWorkflow(wcase);
                    }
                    else if (wcase.getStatus() == null) {
                        // created but never handed to the WorkflowService
                        startWorkflow(wcase);
                    }
                    else {
                        // already in the WorkflowService's hands; its end event completes the request
                        running = true;
                    }
                    return;
                }
                if (request.getBuildLife() != null) {
                    startWorkflow(createWorkflowCase(request, request.getBuildLife()));
                    return;
                }
            }

            if (dependencyChanged) {
                request.setDependencyChangeFlag(true);
            }

            if (!isBuildNeeded(request)) {
                request.setStatus(BuildRequestStatusEnum.BUILD_LIFE_NOT_NEEDED);
                request.logMessage("No source or dependency changes found: a new build life is not needed");
                request.store();
                getPersistenceHelper().commitCurrentUnitOfWork();
                context.handleBuildLifeNotNeeded(request);
                return;
            }

            BuildLife buildLife = new BuildLife(request);
            buildLife.setRequestedWorkspaceDate(request.getWorkspaceDate());
            if (!addDependencyBuildLives(request, buildLife)) {
                markFailed(request);
                return;
            }
            buildLife.store();

            request.setBuildLife(buildLife);
            request.setStatus(BuildRequestStatusEnum.BUILD_LIFE_CREATED);
            if (request.getStartDate() == null) {
                request.setStartDate(new Date());
            }
            request.logMessage("Created build life " + buildLife.getId());
            request.store();
            getPersistenceHelper().commitCurrentUnitOfWork();

            startWorkflow(createWorkflowCase(request, buildLife));
        }
        catch (Exception e) {
            log.error("Processing failed for request " + requestHandle.getId(), e);
            failureMessage = "Processing failed: " + e.toString();
            failed = true;
            try {
                markFailed(getBuildRequest());
            }
            catch (Exception e2) {
                log.error("Could not mark request " + requestHandle.getId() + " as failed", e2);
            }
        }
    }

    private WorkflowCase createWorkflowCase(BuildRequest request, BuildLife buildLife) {
        WorkflowCase wcase = new WorkflowCase(request, request.getWorkflow(), buildLife, new PRelevantData());
        wcase.store();
        getPersistenceHelper().commitCurrentUnitOfWork();
        return wcase;
    }

    private void startWorkflow(WorkflowCase wcase) {
        String workflowName = wcase.getProjectAndWorkflowName();
        wcase.separateFromCurrentUnitOfWork();
        running = true;
        WorkflowService.getInstance().start(workflowName, wcase);
    }

    /**
     * A forced, manual or preflight request always builds; any other builds only when the quiet
     * period found source changes or a dependency built anew.
     */
    private boolean isBuildNeeded(BuildRequest request) {
        RequestSourceEnum source = request.getRequestSource();
        return request.isForced()
            || request.isPreflight()
            || RequestSourceEnum.MANUAL.equals(source)
            || request.isSourceChange()
            || request.isDependencyChange();
    }

    /**
     * Gives the build life the most recent completed build life of each of its Anthill
     * dependencies.
     * @return false (and the state failed) if some dependency has no build life satisfying it
     */
    private boolean addDependencyBuildLives(BuildRequest request, BuildLife buildLife)
    throws PersistenceException {
        LoggerInterface requestLog = newRequestLogger(request);
        for (Dependency dependency : request.getBuildProfile().getAnthillDependencyArray()) {
            BuildLife depBuildLife =
                BuildLifeFactory.getInstance().restoreMostRecentCompletedForDependency(dependency, requestLog);
            if (depBuildLife == null) {
                fail("No build life of " + dependency.getDependencyName() + " satisfies the dependency");
                return false;
            }
            buildLife.addDependencyBuildLife(depBuildLife);
        }
        return true;
    }

    private void markFailed(BuildRequest request) {
        request.setStatus(BuildRequestStatusEnum.FAILED);
        if (failureMessage != null) {
            request.logMessage(failureMessage);
        }
        request.store();
        getPersistenceHelper().commitCurrentUnitOfWork();
        context.markAsFailed(request);
    }

    private void fail(String message) {
        failed = true;
        if (failureMessage == null) {
            failureMessage = message;
        }
        log.info("Request " + requestHandle.getId() + ": " + message);
    }

    private LoggerInterface newRequestLogger(final BuildRequest request) {
        return new LoggerInterface() {
            public void logMessage(String msg) {
                request.logMessage(msg);
            }
        };
    }

    //----------------------------------------------------------------------------------------------
    // events from the context (called under its lock)
    //----------------------------------------------------------------------------------------------

    /**
     * Stops the request: a running quiet period is aborted, a running workflow is aborted, and a
     * request waiting to run is failed.
     */
    void abort() {
        aborted = true;
        fail("Request aborted");
        BuildRequest request = getBuildRequest();
        if (quietPeriodRunning) {
            request.getProject().getQuietPeriodConfig().getQuietPeriodService().abort(request);
        }
        else if (running) {
            try {
                WorkflowCase wcase = WorkflowCaseFactory.getInstance().restoreForBuildRequest(request);
                if (wcase != null) {
                    WorkflowService.getInstance().abort(wcase);
                }
            }
            catch (PersistenceException e) {
                log.error("Could not abort the workflow of request " + requestHandle.getId(), e);
            }
        }
        else if (quietPeriodComplete) {
            context.startProcess(request);
        }
    }

    /**
     * A dependency of this request ended its workflow.
     */
    void handleWorkflowComplete(BuildRequest completedRequest) {
        synchronized (this) {
            if (!depRequestList.remove(completedRequest)) {
                return;
            }
            BuildLife depBuildLife = completedRequest.getBuildLife();
            if (depBuildLife != null && depBuildLife.getOriginatingWorkflow() != null
                    && depBuildLife.getOriginatingWorkflow().getStatus() != null
                    && depBuildLife.getOriginatingWorkflow().getStatus().isSuccess()) {
                dependencyChanged = true;
            }
            else {
                fail("Dependency " + context.requestToString(completedRequest) + " did not succeed");
            }
        }
        startIfReady();
    }

    /**
     * A dependency of this request failed.
     */
    void handleBuildRequestFailed(BuildRequest failedRequest) {
        synchronized (this) {
            if (!depRequestList.remove(failedRequest)) {
                return;
            }
            fail("Dependency " + context.requestToString(failedRequest) + " failed");
        }
        startIfReady();
    }

    /**
     * A profile this request depends on failed in the context.
     */
    void handleProfileFailed(BuildProfile failedProfile) {
        boolean affected = false;
        synchronized (this) {
            if (depProfileList.remove(failedProfile)) {
                affected = true;
            }
            for (BuildRequest depRequest : new ArrayList<BuildRequest>(depRequestList)) {
                if (failedProfile.equals(depRequest.getBuildProfile())) {
                    depRequestList.remove(depRequest);
                    affected = true;
                }
            }
            if (affected) {
                fail("Dependency " + failedProfile.getProjectAndWorkflowName() + " failed");
            }
        }
        if (affected) {
            startIfReady();
        }
    }

    /**
     * A request of the context found no new build life needed. A dependency that needed none is
     * satisfied by its existing build life.
     */
    void handleBuildNotNeeded(BuildRequest notNeededRequest) {
        boolean affected;
        synchronized (this) {
            affected = depRequestList.remove(notNeededRequest);
        }
        if (affected) {
            startIfReady();
        }
    }

    /**
     * A request of the context is being restarted. If this request failed because of it, it goes
     * back to waiting for it.
     * @return true if this state will run again once the restarted request completes
     */
    synchronized boolean handleBuildRequestRestarting(BuildRequest restartingRequest) {
        boolean result = false;
        if (failed && !aborted && !running && allDepRequestList.contains(restartingRequest)) {
            failed = false;
            failureMessage = null;
            if (!depRequestList.contains(restartingRequest)) {
                depRequestList.add(restartingRequest);
            }
            BuildRequest request = getBuildRequest();
            request.setStatus(BuildRequestStatusEnum.WAITING_ON_DEPENDENCY);
            request.logMessage("Waiting again for restarted dependency " + context.requestToString(restartingRequest));
            request.store();
            result = true;
        }
        return result;
    }

    /**
     * Folds an incoming request for the same profile into this one: its properties, its workspace
     * date if later, and its forced and source change flags. With a repository-trigger quiet
     * period, a request whose workflow has not started runs its quiet period again, so the merged
     * changes settle first.
     */
    void mergeRequest(BuildRequest incoming) {
        BuildRequest request = getBuildRequest();
        for (String name : incoming.getPropertyNames()) {
            PropertyValue value = incoming.getPropertyValue(name);
            request.setPropertyValue(name, value);
        }
        Date incomingDate = incoming.getWorkspaceDate();
        if (incomingDate != null
                && (request.getWorkspaceDate() == null || incomingDate.after(request.getWorkspaceDate()))) {
            request.setWorkspaceDate(incomingDate);
        }
        if (incoming.isForced()) {
            request.setForcedFlag(true);
        }
        if (incoming.isSourceChange()) {
            request.setSourceChangeFlag(true);
        }
        request.logMessage("Merged request " + incoming.getId() + " into this request");
        request.store();

        // a repository quiet period waits for the newest change, so it starts over
        QuietPeriodService service = request.getProject().getQuietPeriodConfig().getQuietPeriodService();
        if (service instanceof RepositoryTriggerQuietPeriodService && !running && !quietPeriodRunning) {
            quietPeriodComplete = false;
        }
    }

    /**
     * Starts the process of the request once its quiet period is over and nothing is awaited.
     */
    private void startIfReady() {
        if (quietPeriodComplete && !running && (failed || !isWaitingForDependencies())) {
            context.startProcess(getBuildRequest());
        }
    }
}
