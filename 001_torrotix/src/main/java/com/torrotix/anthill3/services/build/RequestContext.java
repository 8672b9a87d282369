/*
 * Groups a batch of build requests that share one request source and requester, and moves each
 * request through four lifecycle lists (new, waiting, started, completed) while runners run it.
 * Each originating request's profile id maps to its request id and to one ProcessState, and
 * request2runnerMap points each request at its current runner. That runner is first a
 * QuietPeriodRunner and then a ProcessRunner, handed to BuildService.execute. run() must be called
 * once before incoming batches are merged or dependency requests are pulled or pushed in. The
 * markAs* callbacks move requests between lists and notify the pending states, and once only
 * completed requests remain the context reports itself to the BuildServiceImplMerging singleton.
 * Most mutators synchronize on the context instance, so these callbacks serialize against merges,
 * restarts and nudges.
 */
package com.torrotix.anthill3.services.build;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.QuietPeriodConfig;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.trigger.scheduled.ScheduledTrigger;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowCaseFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.quietperiod.QuietPeriodService;
import com.torrotix.anthill3.services.quietperiod.RepositoryTriggerQuietPeriodService;
import com.torrotix.anthill3.services.workflow.WorkflowService;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Run batches of build requests together
 */
public class RequestContext implements Runnable {

    /**
     * Shared by every context; the instance method log(String) writes to it at info level and,
     * when enabled, also to a per-context file.
     */
    static final Logger log = Logger.getLogger(RequestContext.class.getName());
    
    // stores connection to BuildService
    protected BuildService buildService;
    
    // stores a unique context id
    protected Long contextId;
    
    // stores the type of request in the context
    protected RequestSourceEnum requestSource;
    
    // stores the requester of the initial requests
    protected Persistent requester;
   
    /**
     * Every store-then-commit sequence and every unit of work created here goes through this
     * helper, reached via getPersistenceHelper() so a subclass can replace it.
     */
    protected BuildServicePersistenceHelper persistenceHelper = 
        new BuildServicePersistenceHelper();
    
    // flag indicating running state
    protected boolean isRunning = false;

    // flag indicating shutdown state
    protected boolean isShutdown = false;
    
    /**
     * Fixed at construction. When true, run() starts RESTARTING requests straight on a process
     * runner and records other originating requests as completed, and startProcess lets a FAILED
     * request run again.
     */
    protected boolean isRestart = false;
    
    /**
     * Profiles of the originating requests held by this context, in insertion order;
     * containsBuildProfile scans it with equals, and merge, pull and push append to it only after
     * that check fails.
     */
    protected List<BuildProfile> profileList;
    
    /**
     * Profile id to request id, not to the request object; lookupRequest reloads the request from
     * this id each time it is needed.
     */
    protected Map<Long, Long> profile2requestMap;
    
    /**
     * One ProcessState per profile id; restart replaces the entry with a fresh state, and nudge
     * and mergeRequestIntoExisting read it back by the request's profile.
     */
    protected Map<Long, ProcessState> profile2stateMap;
    
    /**
     * Profiles marked failed by markAsFailed(BuildProfile), plus whatever the dependency cache
     * adds to the same set there; restart removes the restarted profile so isProfileFailed reports
     * false for it again.
     */
    protected Set<BuildProfile> failedProfileSet;
        
    /**
     * A request sits in one of these four lists at a time while it is tracked; markAsWaiting,
     * markAsStarted, markAsCompleted and markAsFailed move it, and isComplete() reads all four.
     */
    protected List<BuildRequest> newList;
    protected List<BuildRequest> waitingList;
    protected List<BuildRequest> startedList;
    protected List<BuildRequest> completedList;
    
    /**
     * Keyed by BuildRequest equality; the value switches from a QuietPeriodRunner to a
     * ProcessRunner when the quiet period finishes, and back again in
     * replaceProcessRunnerWithQuietPeriodRunner.
     */
    protected Map<BuildRequest, BuildServiceRunner> request2runnerMap;
    
    /**
     * Quiet period runners are removed from qpRunnerList when their quiet period completes;
     * process runners are removed only when swapped back for a quiet period runner.
     */
    protected List<QuietPeriodRunner> qpRunnerList;
    protected List<ProcessRunner> prRunnerList;
    
    // flag set to write a per-context log file with context details
    protected final boolean isLogFileEnabled = 
        Boolean.getBoolean("anthill3.requestContext.log.enabled");
    
    /**
     * Created lazily by the first log() call when the system property enables per-context logging;
     * stays null otherwise.
     */
    protected File logFile;
    
    
    /**
     * Create a RequestContext using the supplied parameters.
     * 
     * @param buildService the BuildService
     * @param requests the initial set of requests (size must be > 0)
     * @param contextId the context id number
     */
    RequestContext(
            BuildService buildService, 
            BuildRequest[] requests,
            Long contextId,
            boolean isRestart) {
        super();
        // requests must hold at least one element, since init reads index 0, and init throws
        // IllegalArgumentException if any request is still delayed.
        init(buildService, requests, contextId, isRestart);
    }
    
    
    protected void init(
            BuildService buildService, 
            BuildRequest[] requests,
            Long contextId,
            boolean isRestart) {
        this.buildService = buildService;
        this.isRestart = isRestart;
        this.contextId = contextId;
        // The first request's source and requester stand for the whole batch; shouldMergeRequests
        // later compares incoming batches against these two values.
        this.requestSource = requests[0].getRequestSource();
        this.requester = requests[0].getRequester();
                       
        profileList = new LinkedList<BuildProfile>();
        
        profile2requestMap = new HashMap<Long, Long>();
        profile2stateMap = new HashMap<Long, ProcessState>();
        failedProfileSet = new HashSet<BuildProfile>();
        
        newList = new LinkedList<BuildRequest>();
        waitingList = new LinkedList<BuildRequest>();
        startedList = new LinkedList<BuildRequest>();
        completedList = new LinkedList<BuildRequest>();
        
        request2runnerMap = new HashMap<BuildRequest, BuildServiceRunner>();
        
        qpRunnerList = new LinkedList<QuietPeriodRunner>();
        prRunnerList = new LinkedList<ProcessRunner>();
               
        StringBuilder sb = new StringBuilder();
        sb.append("Creating request context [").append(contextId).append("], ");
        sb.append(" containing ").append(requests.length).append(" initial requests:\n");

        for (BuildRequest request : requests) {

            // A request whose delay date is still in the future rejects the batch, because batched
            // requests start together rather than waiting on a timer.
            Date delayUntilDate = request.getDelayUntilDate();
            if (delayUntilDate != null && delayUntilDate.after(new Date())) {
                throw new IllegalArgumentException("Can not batch process a delayed request");
            }
            
            // The batch id is only set in memory here; run() stores each request and commits them
            // together.
            request.setRequestBatchId(contextId);
            newList.add(request);

            // Only originating-workflow requests register a profile and request id; others stay in
            // newList until run() drops them.
            if (request.getWorkflow().isOriginating()) {
                profileList.add(request.getBuildProfile());
                profile2requestMap.put(
                        request.getBuildProfile().getId(),
                        request.getId());
                sb.append("-- ").append(profileToString(request.getBuildProfile())).append("\n");
            }
        }
        // The summary lists one line per originating profile, so a batch of three requests of
        // which two originate logs two profile lines.
        log(sb.toString());
    }

    
    /**
     * Get the context id number.
     * @return the id number of the context
     */
    public Long getId() {
        return contextId;
    }
    
    
    /**
     * Set the shutdown flag on the RequestContext
     */
    public synchronized void shutdown() {
        // Within this class the flag is read only by run(), which refuses to start once it is set,
        // and by isShutdown(); runners already executing are not touched.
        isShutdown = true;
    }
    
    
    public synchronized boolean isShutdown() {
        return isShutdown;
    }
    
    
    public boolean isRestart() {
        return isRestart;
    }
    
    
    /**
     * Returns true unless the context is still running, the request is already completed and has a
     * profile, and some runner whose state depends on that request's project is still active. If
     * the whole context is complete, or the request is not in completedList, the answer stays true
     * without any dependency check.
     */
    synchronized boolean isRestartable(BuildRequest request) {
        boolean result = true;
        
        if (!isComplete() && isComplete(request) && request.getBuildProfile() != null) {
            // determine if any running request depends on the request 
            // being considered for restart
            AnthillProject project =  
                new AnthillProject(request.getBuildProfile());
            
            // Iterates a copy of startedList so the check does not depend on the list staying
            // unchanged while states are queried.
            BuildRequest[] startedRequests = 
                startedList.toArray(new BuildRequest[newList.size()]);
            
            for (BuildRequest startedRequest : startedRequests) {
                BuildServiceRunner startedRunner = request2runnerMap.get(startedRequest);
                if (startedRunner != null && startedRunner.getState().isDependentOn(project)) {
                    result = false;
                    break;
                }
            }

            if (result) {
                BuildRequest[] completedRequests =
                    completedList.toArray(new BuildRequest[completedList.size()]);
                
                // A completed request's state can still report running; a dependent in that
                // condition also blocks the restart.
                for (BuildRequest completedRequest : completedRequests) {
                    BuildServiceRunner completedRunner = request2runnerMap.get(completedRequest);
                    if (completedRunner != null
                            && completedRunner.getState().isDependentOn(project) 
                            && completedRunner.getState().isRunning()) {
                        result = false;
                        break;
                    }
                }
            }
        }
        
        return result;
    }
    
    
    /**
     * Re-runs one completed request inside this context. It requires isRestartable, marks the
     * request and its workflow case RESTARTING, commits and detaches both, puts affected completed
     * requests back into waiting with new process runners, and then starts a fresh process runner
     * for the request without a quiet period.
     */
    synchronized void restart(
            BuildRequest request, 
            WorkflowRestartConfig restartConfig) 
            throws PersistenceException {
        
        if (!isRestartable(request)) {
            throw new IllegalStateException(
                "Unable to restart request because its request context is not in a state where this " + 
                "request can be restarted. Please wait until the context has completed.");
        }
        
        log.info("Restarting request " + request.getId());
        request.setStatus(BuildRequestStatusEnum.RESTARTING);
        // Needs a current unit of work with a user, because the restart message names that user.
        request.logMessage("Restarting workflow for user " + UnitOfWork.getCurrent().getUser().getName());
        request.setDirty();
        
        WorkflowCase wcase = WorkflowCaseFactory.getInstance().restoreForBuildRequest(request);
        wcase.setStatus(WorkflowStatusEnum.RESTARTING);
        wcase.setDirty();
        
        if (restartConfig != null) {
            restartConfig.updateWorkflowForRestart(wcase);
        }

        // must commit before separating in order to persist all current unit of work state
        getPersistenceHelper().commitCurrentUnitOfWork();
        wcase.separateFromCurrentUnitOfWork();
        request.separateFromCurrentUnitOfWork();
        
        BuildProfile profile = request.getBuildProfile();
        
        // Clearing the failed mark lets pending states stop treating this profile as failed when
        // they next call isProfileFailed.
        failedProfileSet.remove(profile);
        
        // take the request out of the completed list
        completedList.remove(request);
        
        
        // go back through the list of completed requests and put those
        // affected by the restart back into the waiting state
        Iterator<BuildRequest> completedItr = completedList.iterator();
        // Each remaining completed request's state decides whether the restarting request affects
        // it. Iterator.remove avoids a ConcurrentModificationException, markAsWaiting moves the
        // reloaded request into waitingList, and the new ProcessRunner is registered but not
        // started here.
        while (completedItr.hasNext()) {
            BuildRequest completedRequest = completedItr.next();
            
            BuildProfile completedProfile = completedRequest.getBuildProfile();
            if (completedProfile != null) {
                ProcessState completedState = profile2stateMap.get(completedProfile.getId());
                if (completedState != null) { 
                    if (completedState.handleBuildRequestRestarting(request)) {
                        completedItr.remove();
                        markAsWaiting(lookupRequest(completedProfile));
                        createProcessRunner(completedRequest, completedState);
                    }
                }
            }
        }
        
        // start running on the single profile
        ProcessState state = createProcessState(request);
        profile2stateMap.put(request.getBuildProfile().getId(), state);
        state.initialize();
        ProcessRunner runner = createProcessRunner(request, state);
        startRunner(runner);
    }
    
    
    /**
     * Run the RequestContext.
     */
    
    public synchronized void run() {
        // A context runs only once; a second call, or a call after shutdown(), throws
        // IllegalStateException.
        if (isRunning) {
            throw new IllegalStateException("Context " + getId() + " is already running!");
        }
        if (isShutdown) {
            throw new IllegalStateException("Context " + getId() + " has been shutdown!");
        }
                
        log("Running....");
        // Normal-priority requests get their priority re-evaluated, each request is stored, and
        // one commit persists the whole batch before any state is built.
        for (int i = 0; i < newList.size(); i++) {
            BuildRequest request  = newList.get(i);
            evaluateRequestPriority(request);
            request.store();
        }
        getPersistenceHelper().commitCurrentUnitOfWork();
        
        
        log("Persisted Requests: " + newList.size());
        
        // need this so we do not loop newList and modify
        BuildRequest[] newRequests =
            newList.toArray(new BuildRequest[newList.size()]);
        
        // Looping over the array copy lets newList.remove run inside the loop without breaking the
        // iteration.
        for (BuildRequest request : newRequests) {
            if (request.getWorkflow() != null) {
                if (request.getWorkflow().isOriginating()) {
                    ProcessState state = createProcessState(request);
                    profile2stateMap.put(request.getBuildProfile().getId(), state);

                    // && binds tighter than ||, so with isRestart true every originating request
                    // enters this branch whatever its status. With isRestart false, only a request
                    // whose status reports complete enters it; a null or incomplete status falls
                    // to the quiet period branch.
                    if (request.getStatus() != null &&
                            request.getStatus().isComplete() || isRestart()) {
                        // Restart with status RESTARTING: the state is initialized and its process
                        // runner started directly. The request leaves newList but is not added to
                        // startedList here.
                        if (BuildRequestStatusEnum.RESTARTING.equals(request.getStatus()) && isRestart()) {
                            state.initialize();
                            ProcessRunner runner = createProcessRunner(request, state);
                            startRunner(runner);
                            newList.remove(request);
                        }
                        // build life was created for this request, complete it if its workflow is done,
                        // otherwise run it
                        else if (BuildRequestStatusEnum.BUILD_LIFE_CREATED.equals(request.getStatus()) && !isRestart()) {
                            state.initialize();
                            try {
                                WorkflowCase workflow = WorkflowCaseFactory.getInstance().restoreForBuildRequest(request);
                                if (workflow != null && 
                                        workflow.getStatus() != null &&
                                        workflow.getStatus().isDone()) {
                                    completedList.add(request);
                                }
                                else {
                                    ProcessRunner runner = createProcessRunner(request, state);
                                    startRunner(runner);
                                }
                                newList.remove(request);
                            }
                            catch (PersistenceException e) {
                                // run() declares no checked exceptions, so the persistence failure
                                // is rethrown unchecked and stops the remaining setup.
                                throw new PersistenceRuntimeException(e);
                            }
                        }
                        else {
                            // Every other case, including a restart whose request is not
                            // RESTARTING, is recorded as completed with an initialized state and
                            // no runner.
                            state.initialize();
                            completedList.add(request);
                            newList.remove(request);
                        }
                    }
                    else {
                        
                        // create a QuietPeriodRunner
                        log("Running quiet period for request: " + request.getId());
                        // The quiet period runner is queued but neither initialized nor started
                        // here; the request stays in newList until initializeRunners and
                        // startRunners run at the end.
                        QuietPeriodRunner runner = new QuietPeriodRunner(state);
                        log("Creating quiet period runner for " + requestToString(request));
                        qpRunnerList.add(runner);
                        request2runnerMap.put(request, runner);
                    }
                }
                // non-originating workflows are removed from newList
                else {
                    // Non-originating requests get no state or runner; they simply leave newList.
                    newList.remove(request);
                }
            }
        }
        // Every queued quiet period state is initialized before any runner is started.
        initializeRunners();
        startRunners();
    }
    
    
    /**
     * Initialize all the QuietPeriodRunners. 
     * Any needed initialization is done by a QuietPeriodService.
     */
    protected synchronized void initializeRunners() {

        // need to create a unit of work if none exists because we have to dereference objects
        boolean uowExists = UnitOfWork.hasCurrent();
        // Remembered so the finally block closes only a unit of work opened here, never the
        // caller's.
        UnitOfWork createdUnitOfWork = null;
        if (!uowExists) {
            createdUnitOfWork = getPersistenceHelper().createUnitOfWork();
        }
        
        boolean allInitialized = false;
        try {
            // The list is copied again on each pass, so runners added to qpRunnerList during a
            // pass, for example by a pull from inside initialize(), are picked up on the next one.
            // The loop stops when a full pass finds every state initialized.
            while (!allInitialized) {
            
                QuietPeriodRunner[] runners = 
                    qpRunnerList.toArray(new QuietPeriodRunner[qpRunnerList.size()]);
                
                allInitialized = true;
                for (int i = 0; i < runners.length; i++) {
                    if (!runners[i].getState().isInitialized()) {
                        allInitialized = false;
                        log("Initializing runner for " + requestToString(runners[i].getState().getBuildRequest()));
                        runners[i].getState().initialize();
                    }
                }
            }
            // One commit covers every initialization, in whichever unit of work is current.
            getPersistenceHelper().commitCurrentUnitOfWork();
        }
        finally {
            if (createdUnitOfWork != null) {
                createdUnitOfWork.close(); 
            }
        }
    }
    
    
    /**
     * Start all qualified QuietPeriodRunners. 
     * Only those runners that have not already been started 
     * and are initialized are run by a call to this method. 
     *
     */
    protected synchronized void startRunners() {
        
        // A runner is started only when its state is initialized and it has not been set to run,
        // so calling this repeatedly starts each runner at most once.
        QuietPeriodRunner[] runners = 
            qpRunnerList.toArray(new QuietPeriodRunner[qpRunnerList.size()]);
        
        for (int i = 0; i < runners.length; i++) {
            if (runners[i].getState().isInitialized() && !runners[i].isSetToRun()) {
                BuildRequest request = runners[i].getState().getBuildRequest();
                // The request is detached from the current unit of work before its runner is
                // executed.
                request.separateFromCurrentUnitOfWork();
                
                log("Starting quiet period for " + requestToString(request));
                
                startRunner(runners[i]);
            }
        }
    }
    
    
    /**
     * Execute the runner.
     * @param runner the runner to execute
     */
    protected void startRunner(BuildServiceRunner runner) {
        // The isSetToRun guard means a runner reaches buildService.execute at most once; every
        // caller in this class holds the context lock when calling it.
        if (!runner.isSetToRun()) {
            runner.setToRun();
            buildService.execute(runner);
        }
    }
    
    
    /**
     * Handle completion of a QuietPeriod. 
     * @param state the ProcessState object
     */
    synchronized void quietPeriodCompleted(ProcessState state) {
        
        try {
            boolean startProcess = false;
            
            BuildRequest request = state.getBuildRequest();
            log("Completed quiet period for " + requestToString(request));

            // The cast expects the mapped runner to be a QuietPeriodRunner; any other runner type
            // raises ClassCastException.
            QuietPeriodRunner runner = (QuietPeriodRunner) request2runnerMap.remove(request);
            qpRunnerList.remove(runner);
            
            if (!state.isFailed()) {
                // The quietPeriodComplete field is read directly; the state may finish a pass
                // without completing the period, for example while further changes keep arriving.
                if (!state.quietPeriodComplete) {
                    // not complete, get a new runner started
                    log("Quiet period not complete for " + requestToString(request));
                    QuietPeriodRunner newRunner = new QuietPeriodRunner(state);
                    qpRunnerList.add(newRunner);
                    request2runnerMap.put(request, newRunner);
                    initializeRunners();
                    startRunners();
                }
                else {
                    log("Quiet period complete for " + requestToString(request));
                    // The process runner replaces the quiet period runner in the map even when it
                    // is not started yet, so startProcess can find it later once dependencies
                    // clear.
                    createProcessRunner(request, state);
                    // need to see if we are waiting on merged requests 
                    // that are currently running
                    startProcess = !state.isWaitingForDependencies();
                    if (!startProcess) {
                        log("Waiting on dependencies of " + requestToString(request));
                    }
                }
            }
            else {
                if (!BuildRequestStatusEnum.FAILED.equals(request.getStatus())) {
                    log("State is failed but status does not match for " + requestToString(request));
                    createProcessRunner(request, state);
                    startProcess = true;
                }
            }
            if (startProcess) {
                log("Starting workflow of " + requestToString(request));
                startProcess(request);
            }
        }
        catch (PersistenceRuntimeException pre) {
            log.error(pre.getMessage(), pre);
        }
    }


    /**
     * Registers the runner as the request's current one and records it in prRunnerList without
     * starting it; callers decide when startRunner or startProcess runs it.
     */
    private ProcessRunner createProcessRunner(BuildRequest request, ProcessState state) {
        log("Creating process runner for " + requestToString(request));
        ProcessRunner newRunner = new ProcessRunner(state);
        prRunnerList.add(newRunner);
        request2runnerMap.put(request, newRunner);
        return newRunner;
    }
    
    
    /**
     * Merge a set of requests into the RequestContext.
     * @param requests an array of requests to merge
     * @return true if the requests were merged
     */
    synchronized boolean mergeRequests(BuildRequest[] requests) {
        
        boolean merged = false;
        
        if (shouldMergeRequests(requests)) {
            log("Merging requests....");
            
            List<BuildRequest> mergeList = new LinkedList<BuildRequest>();
            
            // first calculate which requests are going to be added
            for (BuildRequest request : requests) {
                BuildProfile profile = request.getBuildProfile();
                
                // A failure on one request does not stop the others; that request is neither
                // folded in nor added to mergeList.
                if (containsBuildProfile(profile)) {
                    try {
                        mergeRequestIntoExisting(request);
                    }
                    catch (Exception e) {
                        log.error("Error merging request into existing request: " + e.toString());
                    }
                }
                else {
                    request.logMessage("Merging new request into context " + getId());
                    mergeList.add(request);
                }
            }
            
            // set up id's for batches
            for (int i = 0; i < mergeList.size(); i++) {
                BuildRequest request = mergeList.get(i);
                request.setRequestBatchId(getId());
                request.store();
            }
            getPersistenceHelper().commitCurrentUnitOfWork();
            
            // after adding context ids to requests, add the to data structures
            for (int i = 0; i < mergeList.size(); i++) {
                BuildRequest request = mergeList.get(i);
                BuildProfile profile = request.getBuildProfile();
                
                // Re-checking the profile matters when two incoming requests share a profile: only
                // the first is added, and the second keeps its stored batch id but gets no state
                // or runner.
                if (!containsBuildProfile(profile)) {
                    profileList.add(request.getBuildProfile());
                    profile2requestMap.put(profile.getId(), request.getId());
                  
                    newList.add(request);
                    
                    ProcessState state = createProcessState(request);
                    profile2stateMap.put(profile.getId(), state);
                    log("Running quiet period for new merged request: " + request.getId());
                    QuietPeriodRunner runner = new QuietPeriodRunner(state);
                    qpRunnerList.add(runner);
                    request2runnerMap.put(request, runner);
                    log("Added runner for merged request " + requestToString(request));
                }
            }

            // Initializes and then starts the new quiet period runners, as run() does.
            initializeRunners();
            startRunners();
            
            merged = true;
        }
        else {
            log("Not merging requests");
        }
        
        return merged;
    }
    
    
    /**
     * Determine if a set of requests can be merged into the RequestContext.
     * 
     * @return true if requests in an incoming set can be merged, false if they can not be merged
     */
    protected boolean shouldMergeRequests(BuildRequest[] requests) {
        
        boolean shouldMerge = false;
        
        RequestSourceEnum mergeRequestSource = requests[0].getRequestSource();
        Persistent mergeRequester = requests[0].getRequester();

        if (requestSource.equals(mergeRequestSource)) {      
            StringBuilder sb = new StringBuilder();
            sb.append("Examining the potential merge of ").append(requests.length).append(" requests of type ");
            sb.append(mergeRequestSource.getName()).append("\n");
            for (BuildRequest request : requests) {
                sb.append("-- ").append(requestToString(request)).append("\n");
            }
            log(sb.toString());
            
            if (RequestSourceEnum.REPOSITORY.equals(requestSource)) {		
                shouldMerge = shouldMergeRepositoryRequests(requests);
            }
            else if (RequestSourceEnum.SCHEDULED.equals(requestSource)) {
                
                // Two scheduled triggers match by schedule only when more than one request
                // arrives; example: three requests from a trigger on the same schedule as the
                // context's trigger merge, while a single request merges only if its requester
                // equals the context's.
                if (requests.length > 1 
                    && requester instanceof ScheduledTrigger
                    && mergeRequester instanceof ScheduledTrigger ) {
                    
                    ScheduledTrigger scheduledTrigger = (ScheduledTrigger) requester;
                    Schedule schedule = scheduledTrigger.getSchedule();
                    ScheduledTrigger mergeScheduledTrigger = (ScheduledTrigger) mergeRequester;
                    Schedule mergeSchedule = mergeScheduledTrigger.getSchedule();
                    
                    shouldMerge = schedule.equals(mergeSchedule);
                }
                else {
                    shouldMerge = requester != null && requester.equals(mergeRequester);
                }
            }
            else if (RequestSourceEnum.MANUAL.equals(requestSource)) {
                shouldMerge = shouldMergeManualRequests(requests);
            }
            else if (RequestSourceEnum.DEPENDENCY.equals(requestSource)) {
                shouldMerge = false;
            }
        }
        return shouldMerge;
    }
    
    
    /**
     * A linear equals-based scan of profileList.
     */
    boolean containsBuildProfile(BuildProfile profile) {
        return profileList.contains(profile);
    }

    
    /**
     * True as soon as any incoming request's profile is already in the context.
     */
    protected boolean containsRelatedProfiles(BuildRequest[] requests) {
        boolean result = false;
        for (BuildRequest request : requests) {
            if (containsBuildProfile(request.getBuildProfile())) {
                result = true;
                break;
            }
        }
        return result;
    }

    
    /**
     * For each incoming request whose profile is present, it conflicts when the existing request
     * cannot be reloaded, their hashes differ, the existing request is completed, or the existing
     * request is started and its build life's originating workflow is no longer QUEUED. A started
     * request with no build life yet does not conflict.
     */
    protected boolean containsConflictingProfiles(BuildRequest[] requests) {
        boolean result = false;
        for (BuildRequest request : requests) {
            BuildProfile profile = request.getBuildProfile();

            if (containsBuildProfile(profile)) {
                BuildRequest contextRequest = lookupRequest(profile);
                if (contextRequest == null) {
                    if (log.isDebugEnabled()) {
                        log.debug(
                                "Requests can not be merged " +
                                "because no existing request could be found for " +
                                requestToString(request) + " though one was expected.");
                    }
                    result = true;
                    break;
                }
                // hashRequest skips properties whose names contain "revision", so two requests
                // differing only in revision values still match.
                if (hashRequest(contextRequest) != hashRequest(request)) {
                    if (log.isDebugEnabled()) {
                        log.debug(
                                "Requests can not be merged " +
                                "because a request for " +
                                requestToString(request) + " has a different hash than " +
                                "the existing request.");
                    }
                    result = true;
                    break;
                }
                if (isComplete(contextRequest)) {
                    if (log.isDebugEnabled()) {
                        log.debug(
                                "Requests can not be merged " +
                                "because a request for " +
                                requestToString(request) + " has already been completed.");
                    }
                    result = true;
                    break;
                }
                if (startedList.contains(contextRequest)) {
                    BuildLife depBuildLife = contextRequest.getBuildLife();
                    if (depBuildLife != null && !WorkflowStatusEnum.QUEUED.equals(depBuildLife.getOriginatingWorkflow().getStatus())) {
                        if (log.isDebugEnabled()) {
                            log.debug(
                                    "Requests can not be merged " +
                                    "because a request for " +
                                    requestToString(request) + " has already started.");
                        }
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
    

    /**
     * Merge an incoming BuildRequest into an existing RequestContext request.
     * @param request the BuildRequest to merge
     * @throws PersistenceException on persistence error
     */
    protected void mergeRequestIntoExisting(
            BuildRequest request) 
            throws PersistenceException {
        
        // contextState can be null; it is used only in the not-started repository or manual path
        // and is null-checked in the scheduled path.
        ProcessState contextState = profile2stateMap.get(request.getBuildProfile().getId());

        BuildRequest contextRequest = lookupRequest(request.getBuildProfile());
        // merge new props into existing request
        if (RequestSourceEnum.REPOSITORY.equals(requestSource) || RequestSourceEnum.MANUAL.equals(requestSource)) {
            
            // The build life is null while the workflow has not produced one yet; then the queued
            // workflow is found through the request's workflow case instead.
            BuildLife buildLife = contextRequest.getBuildLife();
            
            String requestDecorator = RequestSourceEnum.REPOSITORY.equals(requestSource) ? "repository triggered" : "manual";
            
            // For a started request, the workspace date and properties move onto the existing
            // request; for one not yet started, the state and quiet period service absorb the
            // incoming request.
            if (startedList.contains(contextRequest)) {
                log("Merging request with existing running request.");
                
                // update the workspace date of the queued workflow
                if (buildLife == null) {
                	String msg = 
                    	"Merging " + requestDecorator
                    	+ " request into existing request while the workflow "
                    	+ "is queued, setting workspace date to " 
                    	+ request.getWorkspaceDate();
                	log(msg);
                	contextRequest.logMessage(msg);
                	
                	WorkflowService.getInstance().updateQueuedWorkflowWorkspaceDate(
                        contextRequest.getWorkflowCase(), request.getWorkspaceDate());
                }
                else {
                	// Only this path checks the boolean from updateQueuedWorkflowWorkspaceDate; a
                	// false result is logged as an error and recorded on the request.
                	if (WorkflowService.getInstance().updateQueuedWorkflowWorkspaceDate(
                        buildLife.getOriginatingWorkflow(), request.getWorkspaceDate())) {
                		String msg = 
                			"Merging " + requestDecorator 
                			+ " request into existing request while the workflow "
                			+ "is queued, setting workspace date to " 
                			+ request.getWorkspaceDate();
                		log(msg);
                		contextRequest.logMessage(msg);
                	}
                	else {
                		String msg = 
                			"ERROR: Merging " + requestDecorator
                			+ " request into existing request while the "
                			+ "workflow is queued failed, unable to change the workspace date.";
                		log(msg);
                		contextRequest.logMessage(msg);                    		
                	}
                }

                // The existing request takes the new workspace date whether or not the workflow
                // update succeeded.
                contextRequest.setWorkspaceDate(request.getWorkspaceDate());
                
                // Each incoming property overwrites the same-named property on the existing
                // request; properties present only on the existing request are kept.
                String[] props = request.getPropertyNames();
                for (String prop : props) {
                    contextRequest.setPropertyValue(prop, request.getPropertyValue(prop));
                }
            }
            else {
                log("Merging request with existing request that has not started running.");
                contextState.mergeRequest(request);
                // Only a repository-trigger quiet period service also absorbs the request; when
                // that leaves the quiet period unfinished, the process runner is swapped back for
                // a quiet period runner, which mergeRequests then initializes and starts.
                QuietPeriodConfig qpConfig = contextRequest.getProject().getQuietPeriodConfig();
                QuietPeriodService qpService = qpConfig.getQuietPeriodService();
                if (qpService instanceof RepositoryTriggerQuietPeriodService) {
                    RepositoryTriggerQuietPeriodService rtqpService = 
                        (RepositoryTriggerQuietPeriodService) qpService;
                    
                    rtqpService.mergeRequest(request);
                    if (!contextState.isQuietPeriodComplete()) {
                        replaceProcessRunnerWithQuietPeriodRunner(contextRequest);
                    }
                }
            }
        }
        else if (RequestSourceEnum.SCHEDULED.equals(requestSource)) {
            // Scheduled merges change nothing on the existing request; they only leave a log
            // message on the state.
            if (contextState != null)
            {
                String msg = 
                	"Merging scheduled request into existing request " +
                	"in context for " + request.getWorkspaceDate();
                
                log(msg);
                contextState.logMessage(msg);
            }
        }
        // A never-persisted incoming request is evicted so it is not stored. A persisted one is
        // logged, given a property naming the existing request id, and set to MERGED.
        if (request.isNew()) {
            UnitOfWork.getCurrent().evict(request);
        }
        else {
            String mergedRequestId = String.valueOf(contextRequest.getId());
            request.logMessage("Request merged into existing request: " + mergedRequestId);
            request.setPropertyValue("merged.build.request.id", mergedRequestId, false);
            request.setStatus(BuildRequestStatusEnum.MERGED);
        }
    }
    
    
    /**
     * Get the list of BuildProfiles in this RequestContext.
     * 
     * @return an array of BuildProfiles in this context
     */
    BuildProfile[] getProfiles() {
        // Returns a new array, so callers can iterate it while the context keeps changing the
        // list.
        return profileList.toArray(new BuildProfile[profileList.size()]);
    }

    
    BuildRequest[] getNewRequests() {
        return newList.toArray(new BuildRequest[newList.size()]);
    }
    

    BuildRequest[] getWaitingRequests() {
        return waitingList.toArray(new BuildRequest[waitingList.size()]);
    }
    
    
    BuildRequest[] getCompletedRequests() {
        return completedList.toArray(new BuildRequest[completedList.size()]);
    }
    
    
    /**
     * Reloads the context's request for this profile and compares with equals; a profile not in
     * the context gives null and so false.
     */
    boolean hasRequest(BuildRequest request) {
        BuildRequest contextRequest = lookupRequest(request.getBuildProfile());
        return request.equals(contextRequest);
    }
      
    
    /**
     * Abort a request.
     * @param request the request to abort
     */
    void abortRequest(BuildRequest request) {
        if (hasRequest(request)) {
            BuildServiceRunner runner = getRunnerForRequest(request);
            if (runner != null) {
                runner.getState().abort();
            }
        }
    }
    
    
    /**
     * Get the runner for a request.
     * @param request the request
     * @return the BuildServiceRunner running the request
     */
    protected BuildServiceRunner getRunnerForRequest(BuildRequest request) {
        return request2runnerMap.get(request);
    }
    
    
    /**
     * Check to see if a profile in the context is in a failed state.
     * @param profile the profile to check
     * @return true if the profile has failed, false if otherwise
     */
    boolean isProfileFailed(BuildProfile profile) {
        return failedProfileSet.contains(profile);
    }
    
    
    /**
     * Removes every cache whose dereferenced profile has an inactive workflow or an inactive
     * project, changing the caller's set in place through the iterator.
     */
    protected void filterInactiveProfiles(Set<ProfileDependencyCache> set) {
        Iterator<ProfileDependencyCache> itr = set.iterator();
        while (itr.hasNext()) {
            ProfileDependencyCache cache = itr.next();
            BuildProfile profile = (BuildProfile) cache.getProcessHandle().dereference();
            
            Workflow workflow = profile.getWorkflow();
            if (!workflow.isActive()) {
                itr.remove();
                continue;
            }

            Project project = profile.getProject();
            if (!project.isActive()) {
                itr.remove();
                continue;
            }
        }
    }
    
    
    /**
     * Pull a dependency into the request context
     * 
     * @param profile the dependency to pull 
     * @param user the user who requested the pull dependency process
     * @param requestSource the type of the request
     * @param requester the requesting build request
     * @param isForced boolean forced flag 
     * @return the request for the dependency in this context
     */
    public synchronized BuildRequest pullRequest(
            BuildProfile profile, 
            User user,
            RequestSourceEnum requestSource, 
            BuildRequest requester, 
            boolean isForced) {
        
        Project project = profile.getProject();
        Workflow workflow = profile.getWorkflow();
        
        if (!workflow.isActive()) {
            throw new IllegalStateException(
                    "Found illegal configuration of " +
                    "pull dependency on inactive workflow: " +
                    project.getName() + " - " + workflow.getName());
        }
        
        if (!project.isActive()) {
            throw new IllegalStateException(
                    "Found illegal configuration of " +
                    "pull dependency on inactive project: " +
                    project.getName() + " - " + workflow.getName());
        }

        BuildRequest depRequest = null;
        
        // A profile that is present but whose request cannot be found leaves depRequest null, so a
        // second request is created for it.
        if (containsBuildProfile(profile)) {
            depRequest = lookupRequest(profile);
        }

        if (depRequest == null) {
            depRequest = 
                createOriginatingRequest(profile, user, requestSource, requester);
            depRequest.setForcedFlag(isForced);
            
            cascadePropertiesToDependency(requester, depRequest);

            depRequest.store();
            getPersistenceHelper().commitCurrentUnitOfWork();
            depRequest.separateFromCurrentUnitOfWork();

            if (log.isDebugEnabled()) {
                log.debug("Pulling a depRequest of " + 
                        project.getName() + " - " + workflow.getName());
            }
            
            profileList.add(profile);
            profile2requestMap.put(profile.getId(), depRequest.getId());
            newList.add(depRequest);

            depRequest.setRequestBatchId(getId());
            evaluateDependencyRequestPriority(requester, depRequest);
            depRequest.store();
            getPersistenceHelper().commitCurrentUnitOfWork();
            
            ProcessState state = createProcessState(depRequest);
            profile2stateMap.put(profile.getId(), state);
            log("Running quiet period for pulled request: " + depRequest.getId());
            QuietPeriodRunner runner = new QuietPeriodRunner(state);
            qpRunnerList.add(runner);
            request2runnerMap.put(depRequest, runner);
        }
        return depRequest;
    }

    
    /**
     * Copies only properties the requester marks as cascaded that the dependency's workflow also
     * declares; example: a cascaded property absent from the dependency's workflow is skipped.
     */
    protected void cascadePropertiesToDependency(BuildRequest request, BuildRequest depRequest) {
        String[] propertyNames = request.getPropertyNames();
        for (String propertyName : propertyNames) {
            
            PropertyValue value = request.getPropertyValue(propertyName);
            if (value.isCascaded() && depRequest.getWorkflow().hasProperty(propertyName)) {
                depRequest.setPropertyValue(propertyName, value);
            }
        }
    }


    /**
     * A high-priority requester passes its own priority down; otherwise the dependency evaluates
     * its own, and only if it is normal.
     */
    protected void evaluateDependencyRequestPriority(
            BuildRequest requester,
            BuildRequest depRequest) {

        if (requester.getPriority().isHigh()) {
            depRequest.setPriority(requester.getPriority());
        }
        else {
            evaluateRequestPriority(depRequest);
        }
    }
    
    
    /**
     * Only normal priority is re-evaluated; any other priority already set on the request is kept.
     */
    protected void evaluateRequestPriority(final BuildRequest request) {
        if (request.getPriority().isNormal()) {
            request.evaluatePriority();
        }
    }


    /**
     * Push dependencies onto the context.
     * All the dependencies of the workflow for the profile are added
     * to the context. Only those dependencies that are not already in the context are added.
     * 
     * @param request the request with dependencies to push onto the context
     */
    public synchronized void pushDependencies(BuildRequest request) {
        
        boolean pushingRequests = false;
        
        log("Pushing dependencies for " + requestToString(request));
        
        if (!request.isPreflight()) {
            BuildProfile[] depProfileArray = getDirectProfilesToPush(request.getBuildProfile());
            
            for (BuildProfile depProfile : depProfileArray) {
                Workflow depWorkflow = depProfile.getWorkflow();
                Project depProject = depProfile.getProject();
                
                if (!depWorkflow.isActive()) {
                    log(
                        "Found push dependency to inactive workflow. " +
                        "Will not push inactive workflow: " +
                        depProject.getName() + " - " + depWorkflow.getName());
                }
                else if (!depProject.isActive()) {
                    log(
                        "Found push dependency to inactive project. " +
                        "Will not push inactive project: " +
                        depProject.getName() + " - " + depWorkflow.getName());
                }
                else {
                    log("Found push dependency to " + 
                            depProject.getName() + 
                            " - " + depWorkflow.getName());
                    
                    // lookupRequest returns null for a profile not registered here, which is what
                    // triggers creating a new request.
                    BuildRequest depRequest = lookupRequest(depProfile);

                    if (depRequest == null) {
                        try {
                            depRequest = 
                                createDependencyPushRequest(request, depProfile);

                            log("Pushing a request of " + 
                                    depProject.getName() + " - " + depWorkflow.getName());
                            profileList.add(depProfile);
                            profile2requestMap.put(depProfile.getId(), depRequest.getId());
                            newList.add(depRequest);
                            depRequest.setRequestBatchId(getId());
                            evaluateDependencyRequestPriority(request, depRequest);
                            depRequest.store();
                            getPersistenceHelper().commitCurrentUnitOfWork();
                            depRequest.separateFromCurrentUnitOfWork();
                            
                            ProcessState state = createProcessState(depRequest);
                            profile2stateMap.put(depProfile.getId(), state);
                            log("Running quiet period for pushed request: " + depRequest.getId());
                            QuietPeriodRunner runner = new QuietPeriodRunner(state);
                            qpRunnerList.add(runner);
                            request2runnerMap.put(depRequest, runner);
                            pushingRequests = true;
                        }
                        catch (Exception e) {
                            log.error(e.getMessage(), e);
                            markAsFailed(depProfile);
                        }
                    }
                    else {
                        log("Found an existing request for push dependency");
                    }
                }
            }
        }
        else {
            log("Won't push from preflight build.");
        }
        
        if (pushingRequests) {
            initializeRunners();
            startRunners();
        }
    }
    
    
    /**
     * Push requests are always forced and of source DEPENDENCY; this stores, commits and detaches
     * the request, and the caller stores it again after setting batch id and priority.
     */
    protected BuildRequest createDependencyPushRequest(BuildRequest request, BuildProfile depProfile) {
        BuildRequest depRequest = 
            createOriginatingRequest(
                    depProfile, 
                    request.getUser(), 
                    RequestSourceEnum.DEPENDENCY, 
                    request);
        depRequest.setForcedFlag(true);

        cascadePropertiesToDependency(request, depRequest);
        
        depRequest.store();
        getPersistenceHelper().commitCurrentUnitOfWork();
        depRequest.separateFromCurrentUnitOfWork();
        
        return depRequest;
    }
    
    /**
     * Returns null when the profile has no mapped request id. Otherwise it builds a handle from
     * the id, evicts that handle from the current unit of work and dereferences it, so a current
     * unit of work must exist; any failure is rethrown as PersistenceRuntimeException.
     */
    public synchronized BuildRequest lookupRequest(BuildProfile profile) {
        BuildRequest request = null;
        
        Long requestId = profile2requestMap.get(profile.getId());
        if (requestId != null) {
            try {
                Handle handle = new Handle(BuildRequest.class, requestId);
                UnitOfWork.getCurrent().evict(handle);
                request = (BuildRequest) handle.dereference();
            }
            catch (Exception e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }
        
        return request;
    }
    
    
    /**
     * An empty completedList counts as not complete, so a context whose only requests were
     * non-originating and dropped from newList never reports complete here.
     */
    public synchronized boolean isComplete() {
        return newList.isEmpty() 
        	&& waitingList.isEmpty()
            && startedList.isEmpty()
            && !completedList.isEmpty();
    }
    
    
    /**
     * Produces "<project> - <workflow> [<id>]", used in every log line about a request.
     */
    public String requestToString(BuildRequest request) {
        return request.getProject().getName() + 
            " - " + request.getWorkflow().getName() + " [" + request.getId() + "]";
    }

    
    public String profileToString(BuildProfile profile) {
        return profile.getProjectAndWorkflowName();
    }
    
    
    /**
     * Waiting requests whose state has neither finished its quiet period nor is running go back to
     * a quiet period runner; then all pending quiet period runners are initialized and started.
     * Each waiting request's profile needs a state in profile2stateMap.
     */
    synchronized void nudge() {
        BuildRequest[] requestArray = getWaitingRequests();
        
        for (BuildRequest request : requestArray) {
            ProcessState state = profile2stateMap.get(request.getBuildProfile().getId());
            if (!state.isQuietPeriodComplete() && !state.isRunning()) {
                replaceProcessRunnerWithQuietPeriodRunner(request);
            }
        }
        
        initializeRunners();
        startRunners();
    }
    
    
    /**
     * Does nothing unless the current runner is a ProcessRunner. The replacement is keyed by the
     * state's own request and is not started here.
     */
    private synchronized void replaceProcessRunnerWithQuietPeriodRunner(BuildRequest request) {
        BuildServiceRunner existingRunner = getRunnerForRequest(request);
        if (existingRunner instanceof ProcessRunner) {
            ProcessState state = existingRunner.getState();
            
            prRunnerList.remove(existingRunner);
            QuietPeriodRunner runner = new QuietPeriodRunner(state);
            request2runnerMap.put(state.getBuildRequest(), runner);
            qpRunnerList.add(runner);
        }
    }
    
    
    /**
     * Lists each lifecycle list with its size followed by one entry per request, as produced by
     * outputRequests.
     */
    synchronized String toDebugString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("Request Context [").append(getId()).append("]:\n");
        sb.append("  New Requests [").append(newList.size()).append("] :\n");
        outputRequests(newList, sb);
        sb.append("  Waiting Requests [").append(waitingList.size()).append("] :\n");
        outputRequests(waitingList, sb);
        sb.append("  Started Requests [").append(startedList.size()).append("] :\n");
        outputRequests(startedList, sb);
        sb.append("  Completed Requests [").append(completedList.size()).append("] :\n");
        outputRequests(completedList, sb);
        
        return sb.toString();
    }
    
    
    // ---------------------------
    // ---- protected methods ----
    // ---------------------------
    
    
    /**
     * Start an individual request.
     * @param request the request to start
     */
    protected synchronized void startProcess(BuildRequest request) {
        if (request.getStatus() == null || !request.getStatus().isComplete() || 
                BuildRequestStatusEnum.FAILED.equals(request.getStatus()) && isRestart()) {
            BuildServiceRunner runner = request2runnerMap.get(request);
            
            if (!runner.isSetToRun()) {
                log("Starting " + runner.getClass().getSimpleName() + 
                    " for " + requestToString(request));
                markAsStarted(request);
                startRunner(runner);
            }
        }
    }
    
    
    /**
     * Goes through the BuildService singleton cast to BuildServiceImplMerging, not through the
     * buildService field.
     */
    protected void notifyBuildServiceContextIsComplete() {
        BuildServiceImplMerging buildService = (BuildServiceImplMerging) BuildService.getInstance();
        buildService.completeContext(this);
    }
    

    /**
     * Failed and not-needed requests are also in completedList, so this is true for them too.
     */
    protected boolean isComplete(BuildRequest request) {
        return completedList.contains(request);
    }

    
    /**
     * Starts at 5 times the workflow hash, then for each sorted property name multiplies by 11
     * and, unless the name contains "revision" or the value is null, adds 3 times the name hash
     * plus 7 times the value hash. Example: properties "a" and "revision.x" give (5W*11 + 3h(a) +
     * 7h(va))*11, so skipped names still change the result through the multiplication. Long
     * arithmetic wraps silently on overflow.
     */
    protected long hashRequest(BuildRequest request) {
        long hashCode = 0;
        
        if (request.getBuildProfile() == null) {
            hashCode += 5 * request.getWorkflow().hashCode();
        }
        else {
            hashCode += 5 * request.getBuildProfile().getWorkflow().hashCode();
        }
        
        String[] propertyNames = request.getPropertyNames();
        Arrays.sort(propertyNames);
        for (String name : propertyNames) {
            hashCode *= 11;
            if (!name.toLowerCase().contains("revision")) {
                PropertyValue propValue = request.getPropertyValue(name);
                String value = null;
                if (propValue != null) {
                    value = propValue.getValue();
                }
                if (value != null) {
                    hashCode += 3 * name.hashCode() + 7 * value.hashCode();
                }
            }
        }
        return hashCode;
    }

    
    protected BuildServicePersistenceHelper getPersistenceHelper() {
        return persistenceHelper;
    }
    
    
    // utility function for handling log output
    protected synchronized void log(String msg) {
        // Writes to log4j at info level and, when the system property is set, appends the message
        // to a per-context file, opening and closing the file on each call.
        if (log.isInfoEnabled()) {
            log.info(msg);
        }
        
        if (isLogFileEnabled) {
            // initialize log file if first time through
            if (logFile == null) {
                VarService vs = VarService.getInstance();
                // VarService resolves the variable directory placeholder, so the file is
                // request_contexts/<context id>.log under it; a failed mkdirs only logs a warning.
                logFile = new File(vs.resolve("${anthill3/var.dir}/request_contexts/" + getId() + ".log"));
                File parent = logFile.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    log.warn("Failed to create directory " + parent.getPath());
                }
            }
            try {
                FileWriter writer = new FileWriter(logFile, true);
                try {
                    writer.write(msg + "\n");
                }
                finally {
                    writer.close();
                }
            }
            catch (Exception e) {
                // don't want exceptions here to stop anything else
            }
        }
    }

    
    /**
     * waitingList.add does not check for an existing entry.
     */
    protected synchronized void markAsWaiting(BuildRequest request) {
        newList.remove(request);
        waitingList.add(request);
    }
    

    /**
     * Removal from both earlier lists lets a request jump straight from new to started.
     */
    protected synchronized void markAsStarted(BuildRequest request) {
        newList.remove(request);
        waitingList.remove(request);
        startedList.add(request);
    }
    

    /**
     * Needs the request's build life and its originating workflow. On success it first pushes
     * dependencies, which can add new requests to newList; then every new and waiting state gets
     * the completion event, and the build service is told only if nothing remains pending.
     */
    protected synchronized void markAsCompleted(BuildRequest request) {
        newList.remove(request);
        waitingList.remove(request);
        startedList.remove(request);
        completedList.add(request);

        log("Completed " + requestToString(request) + 
        	" [" + request.getBuildLife().getOriginatingWorkflow().getStatus() + "]");
        
        if (request.getBuildLife().getOriginatingWorkflow().getStatus().isSuccess()) {
	        pushDependencies(request);
        }

        // handle events on new requests
        BuildRequest[] newRequests = newList.toArray(new BuildRequest[newList.size()]);
        for (BuildRequest newRequest : newRequests) {

            BuildServiceRunner newRunner = request2runnerMap.get(newRequest);
            
            if (newRunner == null) {
                // A new or waiting request without a runner is logged as an error and skipped; the
                // rest are still notified.
                log.error("Synchronization error in request context processing. " + 
                "Runner not found for new request " + requestToString(newRequest));
            }
            else {
                newRunner.getState().handleWorkflowComplete(request);
            }
        }
        
        // handle events on waiting runners
        BuildRequest[] waitingRequests = waitingList.toArray(new BuildRequest[waitingList.size()]);
        for (BuildRequest waitingRequest : waitingRequests) {
            BuildServiceRunner waitingRunner = request2runnerMap.get(waitingRequest);
            
            if (waitingRunner == null) {
                log.error("Synchronization error in request context processing. " + 
                "Runner not found for waiting request " + requestToString(waitingRequest));
            }
            else {
                waitingRunner.getState().handleWorkflowComplete(request);
            }
        }
        
        if (isComplete()) {
            notifyBuildServiceContextIsComplete();
        }
    }


    /**
     * A failed request also lands in completedList, so it counts toward isComplete; new and
     * waiting states are told, and those without a runner are silently skipped.
     */
    protected synchronized void markAsFailed(BuildRequest request) {
        newList.remove(request);
        waitingList.remove(request);
        startedList.remove(request);
        completedList.add(request);
        
        log("Failed " + requestToString(request));
        
        // handle events on pending requests
        BuildRequest[] newRequests = newList.toArray(new BuildRequest[newList.size()]);
        for (BuildRequest newRequest : newRequests) {
            BuildServiceRunner newRunner = request2runnerMap.get(newRequest);
            if (newRunner != null) {
                newRunner.getState().handleBuildRequestFailed(request);
            }
        }
        
        BuildRequest[] waitingRequests = waitingList.toArray(new BuildRequest[waitingList.size()]);
        for (BuildRequest waitingRequest : waitingRequests) {
            BuildServiceRunner waitingRunner = request2runnerMap.get(waitingRequest);
            if (waitingRunner != null) {
                waitingRunner.getState().handleBuildRequestFailed(request);
            }
        }
        
        if (isComplete()) {
            BuildServiceImplMerging buildService = (BuildServiceImplMerging) BuildService.getInstance();
            buildService.completeContext(this);
        }
    }
    

    /**
     * Passes the same set to the dependency cache so it can add entries to it. Unlike the request
     * variant, no request moves between lists and completion is not checked.
     */
    protected synchronized void markAsFailed(BuildProfile profile) {
        failedProfileSet.add(profile);
        
        ProfileDependencyCache cache = ProfileDependencyCache.getCache(profile);
        cache.getProfilesToPush(failedProfileSet);
        
        log("Failed " + profileToString(profile));
        
        // handle events on pending requests
        BuildRequest[] newRequests = newList.toArray(new BuildRequest[newList.size()]);
        for (BuildRequest newRequest : newRequests) {
            BuildServiceRunner newRunner = request2runnerMap.get(newRequest);
            if (newRunner != null) {
                newRunner.getState().handleProfileFailed(profile);
            }
        }
        
        BuildRequest[] waitingRequests = waitingList.toArray(new BuildRequest[waitingList.size()]);
        for (BuildRequest waitingRequest : waitingRequests) {
            BuildServiceRunner waitingRunner = request2runnerMap.get(waitingRequest);
            if (waitingRunner != null) {
                waitingRunner.getState().handleProfileFailed(profile);
            }
        }
    }


    /**
     * The request is recorded as completed. Every quiet period state, and every process state
     * except the one for this very request, is told the build life is not needed, and the build
     * service is notified if the context is then complete.
     */
    protected synchronized void handleBuildLifeNotNeeded(BuildRequest request) {
        newList.remove(request);
        waitingList.remove(request);
        startedList.remove(request);
        completedList.add(request);
        
        BuildServiceRunner[] runners = null;
        runners = qpRunnerList.toArray(new BuildServiceRunner[qpRunnerList.size()]);
        for (BuildServiceRunner runner : runners) {
            runner.getState().handleBuildNotNeeded(request);
        }
        
        // get a copy so we don't run into concurrent access problems
        runners = prRunnerList.toArray(new BuildServiceRunner[prRunnerList.size()]);
        for (BuildServiceRunner runner : runners) {
            // avoid cyclical eviction of the same lead request
            if (!ObjectUtils.equals(runner.getState().requestHandle, Handle.valueOf(request))) {
                runner.getState().handleBuildNotNeeded(request);
            }
        }
        
        if (isComplete()) {
            BuildServiceImplMerging buildService = (BuildServiceImplMerging) BuildService.getInstance();
            buildService.completeContext(this);
        }
    }

    
    /**
     * Every ProcessState in this class is created here, so a subclass can supply its own state
     * type.
     */
    protected ProcessState createProcessState(BuildRequest request) {
        return new ProcessState(request, this);
    }
    
    
    /**
     * Looks up by the request's profile, so a request with no profile would fail on getId().
     */
    protected ProcessState getProcessState(BuildRequest request) {
        return profile2stateMap.get(request.getBuildProfile().getId());
    }
        
    
    /**
     * Gets the dependencies that will be pushed
     * @param profile the BuildProfile using the workflow
     * @return an array of BuildProfiles that depend on the profile
     */
    protected BuildProfile[] getDirectProfilesToPush(BuildProfile profile) {
        ProfileDependencyCache cache = ProfileDependencyCache.getCache(profile);
        Set<ProfileDependencyCache> pushProfileCacheSet = new HashSet<ProfileDependencyCache>();
        cache.getDirectCachesToPush(pushProfileCacheSet);
        
        BuildProfile[] pushProfileArray = new BuildProfile[pushProfileCacheSet.size()];
        
        int i = 0;
        for (ProfileDependencyCache pushProfileCache : pushProfileCacheSet) {
            pushProfileArray[i++] = (BuildProfile) pushProfileCache.getProcessHandle().dereference();
        }
        
        return pushProfileArray;
    }
    
    
    /**
     * Determine if repository requests can be merged into the RequestContext. 
     * 
     * @return true if requests in an incoming set can be merged, false if they can not be merged
     */
    protected boolean shouldMergeRepositoryRequests(BuildRequest[] requests) {
        boolean shouldMerge = false;
        
        // determine if the requests are related
        boolean isRelated = containsRelatedProfiles(requests);

        // merge all related requests that do not conflict
        if (isRelated) {
            // if any conflicting profiles or properties don't merge
            if (!containsConflictingProfiles(requests)) {
                shouldMerge = true;
            }
        }
        else {
            // not containing related profiles, see if they are related by dependency
            shouldMerge = isRelated(requests);
        }
        
        return shouldMerge;
    }
    
    
    /**
     * Determine if manual requests can be merged into the RequestContext.
     * 
     * @return true if requests in an incoming set can be merged, false if they can not be merged
     */
    protected boolean shouldMergeManualRequests(BuildRequest[] requests) {
        return shouldMergeRepositoryRequests(requests);
    }
    
    
    /**
     * True when an active cache pushed by any other context profile is this profile's cache, or,
     * failing that, when an active cache pulled by a request in newList is.
     */
    protected boolean isPushingTo(BuildProfile profile) {
        
        boolean pushingTo = false;
        ProfileDependencyCache cache = ProfileDependencyCache.getCache(profile);
        
        Set<ProfileDependencyCache> contextCachesToPush = new HashSet<ProfileDependencyCache>();
        
        for (int p = 0; p < profileList.size(); p++) {
            BuildProfile contextProfile = profileList.get(p);
            if (!profile.equals(contextProfile)) {
                ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextProfile);
                contextCache.getCachesToPush(contextCachesToPush);
            }
        }
        
        filterInactiveProfiles(contextCachesToPush);
        
        pushingTo = contextCachesToPush.contains(cache);
        
        // if not found yet, check for requests that are pulling
        if (!pushingTo) {
            Set<ProfileDependencyCache> contextPullCaches = new HashSet<ProfileDependencyCache>();
            for (int p = 0; p < newList.size(); p++) {
                BuildRequest contextRequest = newList.get(p);
                ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextRequest.getBuildProfile());
                contextCache.getCachesToPull(contextPullCaches);
            }
            
            filterInactiveProfiles(contextPullCaches);
            
            pushingTo = contextPullCaches.contains(cache);
        }
        
        return pushingTo;
    }
    
    
    /**
     * Create an originating BuildRequest.
     */
    protected BuildRequest createOriginatingRequest(
            BuildProfile buildProfile, 
            User user,
            RequestSourceEnum requestSource,
            Persistent requester) {
        BuildRequest request = 
            BuildRequest.createOriginatingRequest(buildProfile, user, requestSource, requester);
        
        // for dependency build requests the workspace date always comes from the 
        // requester
        if (requester instanceof BuildRequest) {
            request.setWorkspaceDate(((BuildRequest)requester).getWorkspaceDate());
        }
        
        return request;
    }

    
    /**
     * Builds the caches that context profiles push and that new and waiting requests pull; started
     * and completed requests add no pull caches. Each incoming request whose profile is not yet
     * present is then checked in order: pulls a context profile, pulls something the context
     * pushes or pulls, is pushed by the context, pushes to a context profile, pushes to something
     * in that union, or is pulled by the context. The first match returns true.
     */
    boolean isRelated(BuildRequest[] requests) {
        boolean result = false;
        
        Set<ProfileDependencyCache> contextPushingCaches = new HashSet<ProfileDependencyCache>();
        
        BuildProfile[] contextProfiles = getProfiles();
        for (BuildProfile contextProfile : contextProfiles) {
            ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextProfile);
            contextCache.getCachesToPush(contextPushingCaches);
        }

        Set<ProfileDependencyCache> contextPullCaches = new HashSet<ProfileDependencyCache>();

        for (BuildRequest contextRequest : getNewRequests()) {
            BuildProfile contextProfile = contextRequest.getBuildProfile();
            ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextProfile);
            contextCache.getCachesToPull(contextPullCaches);
        }
        
        for (BuildRequest contextRequest : getWaitingRequests()) {
            BuildProfile contextProfile = contextRequest.getBuildProfile();
            ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextProfile);
            contextCache.getCachesToPull(contextPullCaches);
        }

        Set<ProfileDependencyCache> contextAllCaches = new HashSet<ProfileDependencyCache>();
        contextAllCaches.addAll(contextPushingCaches);
        contextAllCaches.addAll(contextPullCaches);
        
        for (BuildRequest request : requests) {
            BuildProfile profile = request.getBuildProfile();

            if (!containsBuildProfile(profile)) {
                
                ProfileDependencyCache cache = ProfileDependencyCache.getCache(profile);

                // check if we pull a context project
                Set<ProfileDependencyCache> pullCaches = cache.getCachesToPull(new HashSet<ProfileDependencyCache>());
                for (BuildProfile contextProfile : contextProfiles) {
                    ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextProfile);

                    if (pullCaches.contains(contextCache)) {
                        result = true;
                        break;
                    }
                }

                if (result == true) {
                    break;
                }

                // grab context projects pull from context and see if we are pulling one of those
                pullCaches.retainAll(contextAllCaches);
                if (pullCaches.size() > 0) {
                    result = true;
                    break;
                }
                
                // check if we are pushing to a context project
                if (contextPushingCaches.contains(cache)) {
                    result = true;
                    break;
                }
                
                // check if we are pushing and grab the projects we push to
                Set<ProfileDependencyCache> pushingCaches = cache.getPushingCaches(new HashSet<ProfileDependencyCache>());
                for (BuildProfile contextProfile : contextProfiles) {
                    ProfileDependencyCache contextCache = ProfileDependencyCache.getCache(contextProfile);

                    if (pushingCaches.contains(contextCache)) {
                        result = true;
                        break;
                    }
                }
                
                if (result == true) {
                    break;
                }

                // grab push projects and check to see if any of those are in the context
                pushingCaches.retainAll(contextAllCaches);
                if (pushingCaches.size() > 0) {
                    result = true;
                    break;
                }
                
                // check if a context request is pulling from us
                if (contextPullCaches.contains(cache)) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
    
    
    // ---------------------------------------
    // ---- private methods ------------------
    // ---------------------------------------
    
    
    /**
     * Debugging method.
     * Print an a list of requests.
     * 
     * @param requests the requests to print
     * @param sb a StringBuilder for output
     */
    private void outputRequests(List<BuildRequest> requests, StringBuilder sb) {
        for (int i = 0; i < requests.size(); i++) {
            BuildRequest request = requests.get(i);
            if (request != null) {
                outputRequest(request, sb);
            }
        }
    }
    
    
    /**
     * Debugging method.
     * Print a request.
     * @param request the request to output
     * @param sb a StringBuilder for output
     */
    private void outputRequest(BuildRequest request, StringBuilder sb) {
        sb.append("    ").append(requestToString(request)).append("\n");
        
        BuildServiceRunner runner = request2runnerMap.get(request);
        if (runner == null) {
            sb.append("     - No runner found for request\n");
        }
        else {
            
            if (request.getStatus() == null || !request.getStatus().isComplete()) {
                ProcessState state = runner.getState();
                if (state.isRunning() && 
                        state.depBuildLifeList.isEmpty() && 
                        state.depProfileList.isEmpty()) {
                    sb.append("     - Running");
                }
                else if (!state.isQuietPeriodComplete()) {
                    sb.append("     - Quiet Period not complete");
                }
                else {
                    sb.append("     - Runner waiting on Requests [").append(state.depRequestList.size());
                    sb.append("], Profiles [").append(state.depProfileList.size()).append("]\n");
                    for (int r = 0; r < state.depRequestList.size(); r++) {
                        BuildRequest depRequest = state.depRequestList.get(r);
                        sb.append("       - Request ").append(requestToString(depRequest)).append("\n");
                    }
                    for (int r = 0; r < state.depProfileList.size(); r++) {
                        BuildProfile depProfile = state.depProfileList.get(r);
                        sb.append("       - Profile ").append(profileToString(depProfile)).append("\n");
                    }
                }
            }
        }
    }

}
