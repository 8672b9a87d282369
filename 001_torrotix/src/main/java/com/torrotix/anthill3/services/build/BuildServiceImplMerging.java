/*
 * Accepts build and workflow requests, groups them and may merge them into contexts already
 * running, then runs them on four daemon worker threads fed by blocking queues. runBuilds checks
 * permissions and splits scheduled requests into groups joined by batch id or dependency-trigger
 * links. It offers each group to the running RequestContexts and otherwise stores the group,
 * creates a new context under a batch id and queues it; runWorkflow queues single requests that
 * start a workflow directly. Delayed requests go to the Scheduler and come back through runBuild
 * or runWorkflow when due, and failure and workflow-end events are queued by listeners and applied
 * to the matching context on the event thread. init must run first, because it seeds the batch-id
 * counter, loads the dependency cache and starts the threads that drain the queues.
 */
package com.torrotix.anthill3.services.build;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestFactory;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestFailedEvent;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.profile.DependencyTriggerRelationship;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.workflow.PRelevantData;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowCaseFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.services.scheduler.Scheduler;
import com.torrotix.anthill3.services.workflow.WorkflowExecutionParameters;
import com.torrotix.anthill3.services.workflow.WorkflowService;
import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.concurrent.PoolExecutor;
import com.torrotix.commons.util.logging.LoggingContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Running contexts are found by batch id: a context's id is the batch id of its requests, so
 * getContext, isContextRunning, abort, restart and the event handlers all match
 * request.getRequestBatchId() against context ids.
 */
public class BuildServiceImplMerging extends BuildService {

    static final Logger log = Logger.getLogger(BuildServiceImplMerging.class.getName());
    
    /**
     * Public property to specify the minimum number of threads in the pool.
     */
    public final static String MIN_THREADS_PROPERTY = BuildService.class.getName() + ".minThreads";
    
    /**
     * Default value for minimum number of threads to use. 
     */
    public final static int MIN_THREADS_DEFAULT = 1;
    
    /**
     * Public property to specify the maximum number of threads in the pool.
     */
    public final static String MAX_THREADS_PROPERTY = BuildService.class.getName() + ".maxThreads";
    
    /**
     * Default value for maximum number of threads to use.
     */
    public final static int MAX_THREADS_DEFAULT = 1000;

    /**
     * Public property to specify that the core threads should be prestarted
     */
    public final static String PRESTART_THREADS_PROPERTY = BuildService.class.getName() + ".prestartThreads";

    /**
     * Default value for prestarting threads 
     */
    public final static boolean PRESTART_THREADS_DEFAULT = false;
    
    /**
     * Collects the requests that groupRequests puts into one context. cacheSet is filled only in
     * the constructor, from the founding request's profile. addRequest never widens it, so a
     * dependency link is always judged against the first request's connected caches and never
     * against a later member's.
     */
    private static class RequestGroup {
        private List<BuildRequest> requestList = new LinkedList<BuildRequest>();
        private Set<ProfileDependencyCache> cacheSet = new HashSet<ProfileDependencyCache>();
        /**
         * Taken from the first added request that carries a batch id. While it is null,
         * isSameBatch also matches any request whose batch id is null, because ObjectUtils.equals
         * treats two nulls as equal.
         */
        private Long batchId;
        
        RequestGroup(BuildRequest request) {
            addRequest(request);
            
            BuildProfile profile = request.getBuildProfile();
            if (profile != null) {
                // A founding request without a profile leaves cacheSet empty, so such a group can
                // only gain members through a matching batch id.
                ProfileDependencyCache cache = ProfileDependencyCache.getCache(profile);
                cache.getConnectedCaches(cacheSet);
            }
        }
        
        boolean isConnected(BuildRequest request) {
            return isSameBatch(request) || isConnectedThroughDependencyTrigger(request);
        }
        
        boolean isSameBatch(BuildRequest request) {
            return ObjectUtils.equals(batchId, request.getRequestBatchId()); 
        }
        
        boolean isConnectedThroughDependencyTrigger(BuildRequest request) {
            boolean connected = false;
            BuildProfile profile = request.getBuildProfile();
            if (profile != null) {
                ProfileDependencyCache cache = ProfileDependencyCache.getCache(profile);
                connected = cacheSet.contains(cache);
            }
            return connected;
        }
        
        void addRequest(BuildRequest request) {
            requestList.add(request);
            if (batchId == null && request.getRequestBatchId() != null) {
                batchId = request.getRequestBatchId();
            }
        }
        
        BuildRequest[] getRequests() {
            return requestList.toArray(new BuildRequest[requestList.size()]);
        }
    }

    /**
     * Last batch id handed out. setMaxContextId seeds it from the highest stored BATCH_ID and
     * getNextContextId advances it, so a stored maximum of 41 makes 42 the next id.
     */
    private long contextId = 0;
    /**
     * Makes init run its set-up only once; it is set only after every step has succeeded.
     */
    private boolean isInitialized = false;
    /**
     * Contexts currently registered. addContext, completeContext, getContext, getContexts and
     * shutdown lock the list itself rather than the service, and getContexts hands out a copy so
     * callers can iterate without holding that lock.
     */
    private LinkedList<RequestContext> requestContexts = new LinkedList<RequestContext>();
    
    /**
     * Runners passed to execute reach this pool only through requestQueue and the RequestProcessor
     * thread.
     */
    protected PoolExecutor threadPool;
    /**
     * Each of the four queues is created without a capacity and is drained by exactly one thread
     * started in initThreads: runners, new contexts, workflow starts and listener events. Because
     * of this, producers calling add do not block.
     */
    private LinkedBlockingQueue<Runnable> requestQueue = new LinkedBlockingQueue<Runnable>();
    private LinkedBlockingQueue<RequestContext> contextQueue = new LinkedBlockingQueue<RequestContext>();
    private LinkedBlockingQueue<BuildRequest> workflowQueue = new LinkedBlockingQueue<BuildRequest>();
    private LinkedBlockingQueue<EventObject> eventQueue = new LinkedBlockingQueue<EventObject>();
    
    protected Thread requestProcessThread = null;
    protected Thread contextProcessThread = null;
    protected Thread workflowProcessThread = null;
    protected Thread eventProcessThread = null;
    
    /**
     * Set only by shutdown and read by the worker loops through the synchronized isShutdown().
     */
    protected boolean isShutdown = false;
    
    private BuildServicePersistenceHelper persistenceHelper =
        new BuildServicePersistenceHelper();
    
    // Listeners
    private BuildRequestFailedEventListener failListener = new BuildRequestFailedEventListener();
    /**
     * Both listeners only enqueue. The handling itself runs later on the event thread with its own
     * unit of work, not on the thread that published the event.
     */
    private WorkflowEndEventListener workflowEndListener = new WorkflowEndEventListener();

    
    /**
     * The batch-id counter and dependency cache are loaded before the threads start and the
     * listeners are registered, so no queued context or event ever sees an unseeded counter or an
     * empty cache. A PersistenceException from the loading is rethrown unchecked and leaves
     * isInitialized false, so a later call runs the whole set-up again.
     */
    @Override
    public synchronized void init() {
        if (!isInitialized) {
            setMaxContextId();
            
            try {
                initDependencyCaching();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            
            initThreads();
            
            getEventService().registerEventListener(failListener);
            getEventService().registerEventListener(workflowEndListener);

            isInitialized = true;
        }
    }

    /**
     * Pool sizes come from system properties, defaulting to 1 core and 1000 maximum threads, with
     * a 60-second keep-alive. Prestarting is read with Boolean.getBoolean, which is true only when
     * the property holds "true" in any case; PRESTART_THREADS_DEFAULT is not read here.
     */
    protected void initThreads() {
        // Start the thread pool
        final int minThreads = Integer.getInteger(MIN_THREADS_PROPERTY, MIN_THREADS_DEFAULT);
        final int maxThreads = Integer.getInteger(MAX_THREADS_PROPERTY, MAX_THREADS_DEFAULT);
        final boolean prestartThreads = Boolean.getBoolean(PRESTART_THREADS_PROPERTY);
        NamedThreadFactory threadFactory = new NamedThreadFactory("BuildServiceThread-Request", NamedThreadFactory.ThreadMode.DAEMON);
        threadPool = new PoolExecutor(
            minThreads,
            maxThreads,
            60, TimeUnit.SECONDS,
            threadFactory);
        if (prestartThreads){
            threadPool.prestartAllCoreThreads();
        }
        
        // Start the request processor
        requestProcessThread = new Thread(new RequestProcessor(), "BuildServiceThread-Requests");
        // Daemon status keeps these loops from holding the JVM open. Each loop checks isShutdown
        // only after its take returns.
        requestProcessThread.setDaemon(true);
        requestProcessThread.start();
        
        // Start the context processor
        contextProcessThread = new Thread(new ContextProcessor(), "BuildServiceThread-Builds");
        contextProcessThread.setDaemon(true);
        contextProcessThread.start();
        
        // Start the workflow processor
        workflowProcessThread = new Thread(new WorkflowProcessor(), "BuildServiceThread-Workflows");
        workflowProcessThread.setDaemon(true);
        workflowProcessThread.start();
        
        // Start the event processor
        eventProcessThread = new Thread(new EventProcessor(), "BuildServiceThread-Events");
        eventProcessThread.setDaemon(true);
        eventProcessThread.start();
    }
    
    protected EventService getEventService() {
        return EventService.getInstance();
    }

    /**
     * Returns true iff h is assignable to an AnthillProject.
     */
    private boolean isAHPProjectHandle(Handle h) {
        // True when the handle's target class is the project class or a subclass of it.
        // initDependencyCaching uses this to skip trigger relationships whose two ends are not
        // both of that kind.
        return AnthillProject.class.isAssignableFrom(h.getTargetClass());
    }
    
    /**
     * We load all dependency relationships into the Profile Dependency Cache.  
     * we only do this when the BuildService starts, so if there are *any*
     * changes made to the Profile Dependency Relationships (add/remove/modify),
     * then we need to restart the BuildService for the change to be recognized. 
     */
    private void initDependencyCaching() throws PersistenceException {
        // Runs in the caller's current unit of work. Each kept relationship is turned into a pair
        // of BuildProfile handles that carry the same ids as the project handles, so the cache is
        // keyed by those ids, together with the relationship's trigger type.
        UnitOfWork uow = UnitOfWork.getCurrent();
        Delegate cacheDepRelsDelegate = new GenericNonPersistentDelegate(Dependency.class, "restoreAllTriggerRelationshipsForDependencyCache");
        List<DependencyTriggerRelationship> triggerRels = (List<DependencyTriggerRelationship>)uow.executeDelegate(cacheDepRelsDelegate);
        for (DependencyTriggerRelationship triggerRel : triggerRels) {
            Handle parent = triggerRel.getParentHandle();
            Handle child = triggerRel.getChildHandle();
            if (isAHPProjectHandle(child) && isAHPProjectHandle(parent)){
                Handle parentProfile = new Handle(BuildProfile.class, parent.getId());
                Handle childProfile = new Handle(BuildProfile.class, child.getId());
                int triggerRelationship = triggerRel.getTriggerRelationship();
                ProfileDependencyCache.initialize(parentProfile, childProfile, triggerRelationship);
            }
        }
    }
    
    /**
     * The listeners are removed first, so no new events are queued. Each registered context is
     * then told to shut down and the pool is stopped with shutdownNow. The four processor threads
     * are not interrupted here; each leaves its loop once its next take returns and it sees
     * isShutdown.
     */
    @Override
    public synchronized void shutdown() {
        getEventService().removeEventListener(failListener);
        getEventService().removeEventListener(workflowEndListener);

        // Holding the list lock stops the context thread from adding or removing contexts while
        // this loop walks the list by index.
        synchronized (requestContexts) {
            for (int i = 0; i < requestContexts.size(); i++) {
                RequestContext context = requestContexts.get(i);
                context.shutdown();
            }
        }

        threadPool.shutdownNow();
        isShutdown = true;
    }
    
    
    public synchronized boolean isShutdown() {
        return isShutdown; 
    }
    
    
    /**
     * Entry point for a single originating build. For a preflight request it first deletes the
     * requesting user's oldest preflight build lives on the workflow's profile, so that at most
     * maxBuilds remain once the new one is counted. A delayed request is then scheduled, and any
     * other request runs through runBuilds as a group of one.
     */
    @Override
    public void runBuild(BuildRequest request)
    throws AnthillRuntimeException, PersistenceRuntimeException {
        
        // A request with no build profile starts a workflow on an existing build life and has to
        // go through runWorkflow.
        if (request.getBuildProfile() == null) {
            throw new IllegalStateException(
                "Request not for an originating workflow, use runWorkflow() " + 
                "instead.");
        }

        try {
            // Housekeeping of PreFlight related BuildProfiles
            if (request.isPreflight()) {
                int maxBuilds = request.getWorkflow().getMaxUserPreflightBuilds();
                
	            Workflow workflow = request.getWorkflow();
	    
	            // Get all the build lives for this profile
	            BuildLifeFactory factory = BuildLifeFactory.getInstance();
	            BuildLife[] buildLives = factory.restoreAllForProfile(workflow.getBuildProfile());
	            List<BuildLife> preflightBuildLives = new ArrayList<BuildLife>();
	            
	            // Filter out the preflight build lives for this profile, by the requesting user
	            User requester = request.getUser();
	            for (BuildLife buildLife : buildLives) {                
	                if (buildLife.isPreflight() && buildLife.getUser().equals(requester)) {
	                	preflightBuildLives.add(buildLife);
	                }
	            }
	            
	            // Delete any necessary preflight build lives for the profile (before adding a new one below)
	            if (maxBuilds <= preflightBuildLives.size()) {
	                
	                // Sort by BuildLife id 
	                Collections.sort(preflightBuildLives, new Comparator<BuildLife>() {
	                    // Sorting by ascending id puts the lowest ids first, so the loop below
	                    // deletes those.
	                    public int compare(BuildLife bl1, BuildLife bl2) {
	                        return bl1.getId().compareTo(bl2.getId());
	                    }
	                });

	                // Example: with maxBuilds 3 and 5 matching build lives, remove is 5 - 3 + 1 =
	                // 3. Ids at positions 0 to 2 are deleted, leaving 2, and the new build brings
	                // the count back to 3.
	                int remove = preflightBuildLives.size() - maxBuilds + 1;
	                for (int i = 0; i < remove; i++) {
	                    BuildLife buildLife = preflightBuildLives.get(i);
	                    buildLife.delete();
	                }
	            }
            }
        }
        catch (PersistenceException pe) {
            throw new PersistenceRuntimeException(pe);
        }
        
        // Passing true makes the scheduled task call runBuild again when the delay ends, so the
        // preflight trimming above runs a second time at that point.
        if (isDelayedRequest(request)) {
            delayRequest(request, true);
        }
        else {
            runBuilds(new BuildRequest[] { request });
        }
    }
    
    
    /**
     * Synchronized on the service, so grouping, merging and context creation for one call finish
     * before another runBuilds, restart or event handler starts. Requests without a workspace date
     * all get the same currentTime. Each group is offered to running contexts first, and only a
     * group that no context absorbs is stored, committed and given its own context.
     */
    @Override
    public synchronized void runBuilds(BuildRequest[] requests)
    throws AnthillRuntimeException, PersistenceRuntimeException {
        Date currentTime = new Date();
        
        for (BuildRequest request : requests) {
            // Permissions are checked for every request before any of them is changed, so one
            // failing request rejects the whole array.
            assertRequestPermissions(request);
            
            request.separateFromCurrentUnitOfWork();
            if (request.getWorkspaceDate() == null) {
                request.setWorkspaceDate(currentTime);
            }
        }
        
        log.info("Got " + requests.length + " requests");
        // Only arrays with more than one request whose first request is SCHEDULED are actually
        // split; any other array comes back as a single group.
        BuildRequest[][] groupedRequests = groupRequests(requests);
        log.info("Separated into " + groupedRequests.length + " groups");
        
        for (int i = 0; i < groupedRequests.length; i++) {
            if (!mergeBuildRequests(groupedRequests[i])) {
                BuildRequest[] groupRequests = groupedRequests[i];
                
                // The group's batch id comes from its first request, or from a fresh counter value
                // when that is null. The other members keep their own stored batch ids, and the id
                // is handed to the context separately.
                Long maxBatchLong = groupRequests[0].getRequestBatchId(); 
                if (maxBatchLong == null) {
                    maxBatchLong = getNextContextId();
                }
                
                for (BuildRequest groupRequest : groupRequests) {
                    groupRequest.store();
                }
                                
                // The requests are stored and committed before the context is built, so the
                // context is created over requests that are already persisted.
                getPersistenceHelper().commitCurrentUnitOfWork();
                
                log.info("Running " + groupRequests.length + " requests as batch " + maxBatchLong);
                
                // If any member's workflow case is RESTARTING, the new context is created in
                // restart mode. A request with no workflow case counts as not restarting.
                boolean containsRestart = false;
                for (BuildRequest groupRequest : groupRequests) {
                    try {
                        if (groupRequest.getWorkflowCase() != null
                            && groupRequest.getWorkflowCase().getStatus() ==
                                WorkflowStatusEnum.RESTARTING) {
                            containsRestart = true;
                        }
                    }
                    catch (PersistenceException e) {
                        throw new PersistenceRuntimeException(e);
                    }
                }
                
                RequestContext context = createRequestContext(groupRequests, maxBatchLong, containsRestart);
                // Commits again before the requests are detached and the context is handed to the
                // context thread.
                getPersistenceHelper().commitCurrentUnitOfWork();
                
                for (BuildRequest groupRequest : groupRequests) {
                    groupRequest.separateFromCurrentUnitOfWork();
                }
                
                // Check to see if we are in admin lock before adding to contextQueue
                if (!isServerInAdministrativeLock()) {
                    // During an administrative lock the context is neither queued nor registered
                    // here, although its requests were already stored and committed above.
                    getContextQueue().add(context);
                }
            }
        }
    }
    
    
    /**
     * Starts a workflow on an existing build life rather than an originating build, and a
     * preflight build life is rejected. A delayed request is scheduled with runBuild set to false,
     * so that the scheduler later calls back into this method. Otherwise a request without a batch
     * id takes the next counter value, is committed and detached, and is queued for the workflow
     * thread unless the server is under administrative lock.
     */
    @Override
    public void runWorkflow(BuildRequest request) throws AnthillRuntimeException, PersistenceRuntimeException {
        assertRequestPermissions(request);
        
        if (isPreflightRequest(request)) {
            throw new IllegalArgumentException("Unable to run Secondary Processes on a PreFlight BuildLife");
        }
        if (isDelayedRequest(request)) {
            delayRequest(request, false);
            getPersistenceHelper().commitCurrentUnitOfWork();
            request.separateFromCurrentUnitOfWork();
        }
        else {
            Long maxBatchLong = request.getRequestBatchId();
            if (maxBatchLong == null) {
                request.setRequestBatchId(getNextContextId());
            }
            getPersistenceHelper().commitCurrentUnitOfWork();
            request.separateFromCurrentUnitOfWork();

            // Check to see if we are in admin lock before adding to workflowQueue
            if (!isServerInAdministrativeLock()) {
                getWorkflowQueue().add(request);
            }
        }
    }
    
    @Override
    protected void execute(BuildServiceRunner runner) {
        // Runners wait in requestQueue and are passed to the pool by the RequestProcessor thread,
        // so the caller never waits on the pool.
        getRequestQueue().add(runner);
    }
    
    /**
     * Runs on the workflow thread inside the unit of work that thread opened. The request is
     * marked STARTED_WORKFLOW, with start and workspace dates set from one timestamp, and
     * committed. After the priority is evaluated, a new workflow case is stored and committed.
     * Both commits happen before workflowService.start, which receives the case already detached
     * from this unit of work.
     */
    protected void startWorkflowExecution(BuildRequest request) {
        WorkflowCase wcase = null;
        
        // Taken from an overridable method, so the start and workspace dates can be controlled.
        Date currentTime = newDate();
        
        request.setStatus(BuildRequestStatusEnum.STARTED_WORKFLOW);
        
        request.setStartDate(currentTime);
        request.setWorkspaceDate(currentTime);
        request.store();
        getPersistenceHelper().commitCurrentUnitOfWork();
        
        evaluateRequestPriority(request);

        wcase = createWorkflowCaseAndStore(request);
        getPersistenceHelper().commitCurrentUnitOfWork();
        
        String workflowName = wcase.getProjectAndWorkflowName();
        // now, prepare for handing off to workflow service
        wcase.separateFromCurrentUnitOfWork();
        WorkflowService workflowService = getWorkflowService();
        workflowService.start(workflowName, wcase);
    }
    

    protected void evaluateRequestPriority(BuildRequest request){
        // Only a request with normal priority is evaluated again; any other priority is kept as it
        // is.
        if (request.getPriority().isNormal()) {
            request.evaluatePriority();
        }        
    }
    
    
    protected Date newDate() {
        return new Date();
    }

    
    protected WorkflowService getWorkflowService() {
        return WorkflowService.getInstance();
    }

    
    /**
     * Creates the case with empty PRelevantData and stores it in the current unit of work.
     * Committing is left to the caller.
     */
    protected WorkflowCase createWorkflowCaseAndStore(BuildRequest request) {
        WorkflowCase result = null;
        PRelevantData rd = new PRelevantData();
        result = new WorkflowCase(request, request.getWorkflow(),
            request.getBuildLife(), rd);
        result.store();
        return result;
    }

    
    /**
     * A registered context holding the request's batch aborts the request itself. Failing that, a
     * delayed request loses its scheduled event and is marked FAILED, and any other request that
     * is not complete, or has no status, is marked FAILED. The status change is left to the
     * caller's unit of work, and errors while logging the aborting user are passed to
     * ExceptionService instead of being thrown.
     */
    @Override
    public void abortBuildRequest(BuildRequest request)
    throws AnthillRuntimeException, PersistenceRuntimeException {
        assertRequestPermissions(request);
        
        RequestContext context = getContext(request);
        if (context != null) {
            context.abortRequest(request);
        }
        else if (isDelayedRequest(request)){
            try {
                // The event name comes from getNameForDelayedRequest, the same method delayRequest
                // used to register it, so it names that request's one-time event.
                Scheduler.getInstance().removeOneTimeEvent(getNameForDelayedRequest(request));
                
                request.setStatus(BuildRequestStatusEnum.FAILED);
                
                try {
                    UnitOfWork uow = UnitOfWork.getCurrent();
                    User user = uow.getUser();
                    if (user != null) {
                        request.logMessage("Aborted by User " + user + " (" + user.getId() + ")");
                    }
                }
                catch (Exception e) {
                    ExceptionService.getInstance().handleSystemException(e);
                }
            }
            catch (AnthillException e) {
                ExceptionService.getInstance().handleSystemException(e);
            }
        }
        else if (request.getStatus() == null || !request.getStatus().isComplete()) {
            // If we made it here and the status is null, we're in trouble.  We'll assume that the
            // request is dead and mark it as failed.
            request.setStatus(BuildRequestStatusEnum.FAILED);
            
            try {
                UnitOfWork uow = UnitOfWork.getCurrent();
                User user = uow.getUser();
                if (user != null) {
                    request.logMessage("Aborted by User " + user + " (" + user.getId() + ")");
                }
            }
            catch (Exception e) {
                ExceptionService.getInstance().handleSystemException(e);
            }
        }
    }

    
    /**
     * Refused during an administrative lock, and requires the RESTART_WORKFLOW permission besides
     * the normal request checks. If a registered context holds the batch, that context performs
     * the restart. Otherwise the request and its case are marked RESTARTING, failed requests of
     * the same batch on pushed profiles are deleted, and the rest of the batch is rebuilt into a
     * new restart-mode context and queued.
     */
    @Override
    public synchronized void restartBuild(BuildRequest request,
    WorkflowRestartConfig restartConfig) throws AnthillRuntimeException,
    PersistenceRuntimeException {
    	if (isServerInAdministrativeLock()) {
    		throw new AnthillRuntimeException("Unable to restart a workflow during an administrative lock of the server. Please try again when the server is unlocked.");
    	}

        assertRequestPermissions(request);
        
        SystemFunction.assertPermission(SystemFunction.RESTART_WORKFLOW);
    
        try {
            WorkflowCase wcase = WorkflowCaseFactory.getInstance()
                .restoreForBuildRequest(request);
            // A request that never produced a workflow case has nothing to restart.
            if (wcase == null) {
                throw new IllegalArgumentException("Unable to restart " +
                    "request because it did not produce a workflow");
            }
            
            // find the context processing the build request we want to restart,
            // if any
            RequestContext context = getContext(request);
            if (context != null) {
                context.restart(request, restartConfig);
            }
            else {
                log.info("Restarting request " + request.getId());
                request.setStatus(BuildRequestStatusEnum.RESTARTING);
                User user = UnitOfWork.getCurrent().getUser();

                String restartMsgFmt = "Restarting workflow (%d) by user %s (%d)";
                String restartMsg = String.format(restartMsgFmt, wcase.getId(),
                    user.getName(), user.getId());

                // The logging context ties this warning to the workflow case and is closed in
                // finally even if logging throws.
                LoggingContext logContext = LoggingContext.open(wcase);
                try {
                    log.warn(restartMsg);
                }
                finally {
                    logContext.close();
                }

                request.logMessage(restartMsg);
                request.setDirty();

                wcase.setStatus(WorkflowStatusEnum.RESTARTING);

                if (restartConfig != null) {
                    restartConfig.updateWorkflowForRestart(wcase);
                }

                // The batch is reloaded from storage, including the restarted request itself,
                // which is RESTARTING and therefore kept. Example: a batch holding A (restarted),
                // B (FAILED, on a profile that A's profile pushes) and C (FAILED, not pushed)
                // drops B and rebuilds the context from A and C.
                BuildRequest[] requests = BuildRequestFactory.getInstance().restoreAllForContext(
                    request.getRequestBatchId());
                
                Set<BuildProfile> pushedProfiles = new HashSet<BuildProfile>();
                ProfileDependencyCache.getCache(request.getBuildProfile()).getProfilesToPush(pushedProfiles);
                
                // need to find pushed failed builds and deletes them...
                List<BuildRequest> requestList = new ArrayList<BuildRequest>();
                for (BuildRequest contextRequest : requests) {
                    if (BuildRequestStatusEnum.FAILED.equals(contextRequest.getStatus())
                    && pushedProfiles.contains(contextRequest.getBuildProfile())) {
                        contextRequest.delete();
                    }
                    else {
                        requestList.add(contextRequest);
                    }
                }
                
                // Commits the deletions and the status changes before the new context is built
                // from what remains.
                getPersistenceHelper().commitCurrentUnitOfWork();
                
                requests = requestList.toArray(new BuildRequest[requestList.size()]);

                // Reusing the batch id as the context id lets getContext find the restarted
                // requests in this context.
                context = createRequestContext(requests,
                    request.getRequestBatchId(), true);

                // now, prepare for handing off to request context
                wcase.separateFromCurrentUnitOfWork();
                for (BuildRequest request2 : requests) {
                    request2.separateFromCurrentUnitOfWork();
                }
                
                getContextQueue().add(context);
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    
    /**
     * Restarts the workflow of a request that was started through startWorkflowExecution,
     * recognised by the status STARTED_WORKFLOW; no context is involved. After the permission
     * checks the case is marked RESTARTING and committed, then handed straight to the workflow
     * service with the restart flag set.
     */
    @Override
    public synchronized void restartWorkflow(BuildRequest request,
    WorkflowRestartConfig restartConfig) throws AnthillRuntimeException,
    PersistenceRuntimeException {
    
    	if (isServerInAdministrativeLock()) {
    		throw new AnthillRuntimeException("Unable to restart a workflow during an administrative lock of the server. Please try again when the server is unlocked.");
    	}

        assertRequestPermissions(request);
        
        SystemFunction.assertPermission(SystemFunction.RESTART_WORKFLOW);
        
        if (!BuildRequestStatusEnum.STARTED_WORKFLOW.equals(request.getStatus())) {
            throw new IllegalArgumentException(
                "Unable to restart request because it does not have status '" +
                BuildRequestStatusEnum.STARTED_WORKFLOW.getName() + "'");
        }
        
        try {
            WorkflowCase wcase = WorkflowCaseFactory.getInstance().restoreForBuildRequest(request);
            if (wcase == null) {
                throw new IllegalArgumentException("Unable to restart " +
                    "request because it did not produce a workflow");
            }

            User user = UnitOfWork.getCurrent().getUser();

            String restartMsgFmt = "Restarting workflow (%d) by user %s (%d)";
            String restartMsg = String.format(restartMsgFmt, wcase.getId(),
                user.getName(), user.getId());

            LoggingContext logContext = LoggingContext.open(wcase);
            try {
                log.info(restartMsg);
            }
            finally {
                logContext.close();
            }

            request.logMessage(restartMsg);
            request.setDirty();

            if (restartConfig != null) {
                restartConfig.updateWorkflowForRestart(wcase);
            }

            wcase.setStatus(WorkflowStatusEnum.RESTARTING);

            if (restartConfig != null) {
                restartConfig.updateWorkflowForRestart(wcase);
            }

            getPersistenceHelper().commitCurrentUnitOfWork();
            
            
            String workflowName = wcase.getProjectAndWorkflowName();

            // now, prepare for handing off to workflow service
            wcase.separateFromCurrentUnitOfWork();

            WorkflowService workflowService = WorkflowService.getInstance();
            
            WorkflowExecutionParameters params = new WorkflowExecutionParameters();
            // The restart flag is what makes this start call differ from the normal start in
            // startWorkflowExecution.
            params.setRestart(true);
            
            workflowService.start(workflowName, wcase, params);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    
    @Override
    public boolean isContextRunning(Long contextId) {
        // Scans a snapshot of the registered contexts. A null id never matches, because equals is
        // called on each context's own id.
        for (RequestContext context : getContexts()) {
            if (context.getId().equals(contextId)) {
                return true;
            }
        }

        return false;
    }

    
    @Override
    public boolean isWorkflowRestartable(BuildRequest request) {
        // A request with no registered context for its batch counts as restartable; otherwise its
        // context decides.
        boolean result = true;
        RequestContext context = getContext(request);
        if (context != null) {
            result = context.isRestartable(request);
        }

        return result;
    }
    
    
    public RequestContext[] getContexts() {
        RequestContext[] contextArray = null;
        // The copy is made under the list lock, so the returned array stays stable while the
        // context thread adds or removes contexts.
        synchronized (requestContexts) {
            contextArray = requestContexts.toArray(
                new RequestContext[requestContexts.size()]);
        }
        return contextArray;
    }
    
    
    public synchronized void nudgeContexts() {
        // Iterates over a snapshot, so contexts registered or removed during the loop do not
        // disturb it.
        for (RequestContext context : getContexts()) {
            context.nudge();
        }
    }
    
    
    /**
     * Called by the context thread just before a context runs, so getContext can find it while it
     * runs.
     */
    void addContext(RequestContext context) {
        synchronized (requestContexts) {
            requestContexts.add(context);
        }
    }
    
    
    /**
     * Removing and shutting down happen under the same lock, so getContext never returns a context
     * that is already shut down.
     */
    void completeContext(RequestContext context) {
        synchronized (requestContexts) {
            requestContexts.remove(context);
            context.shutdown();
        }
    }
    
    
    /**
     * Returns the registered context whose id equals the request's batch id, or null. A request
     * with a null batch id therefore never finds a context.
     */
    RequestContext getContext(BuildRequest request) {
        RequestContext requestContext = null;
        synchronized (requestContexts) {
            for (int i = 0; requestContext == null && i < requestContexts.size(); i++) {
                RequestContext context = requestContexts.get(i);          
                if (context.getId().equals(request.getRequestBatchId())) {
                    requestContext = context;
                    break;
                }
            }
            return requestContext;
        }
    }
    
    String getNameForDelayedRequest(BuildRequest request) {
        // Shared by delayRequest and abortBuildRequest; for example a request with id 57 gives
        // "BuildRequest-57".
        return "BuildRequest-" + request.getId();
    }
    
    protected List<RequestContext> getRequestContexts() {
        // Returns the live list rather than a copy, so callers must synchronize on it themselves.
        return requestContexts;
    }

    
    /**
     * The checks run in a fixed order: request, workflow and server group must be present, then
     * the caller's permission on the workflow, then the workflow must allow the server group, then
     * "use" permission on the group. TASK-sourced requests pass with either "execute" or "task
     * execute"; every other source needs "execute".
     */
    void assertRequestPermissions(BuildRequest request) {
        if (request == null) {
            throw new IllegalArgumentException(
                "The parameter request must be non-null.");
        }
        
        // assert execute permission on Workflow
        Workflow workflow = request.getWorkflow();
        if (workflow == null) {
            throw new IllegalArgumentException(
                "The workflow must be non-null.");
        }
        
        ServerGroup serverGroup = request.getServerGroup();
        if (serverGroup == null) {
            throw new IllegalArgumentException(
                "The Server Group must be non-null.");
        }

        if (RequestSourceEnum.TASK.equals(request.getRequestSource())) {
            try {
                if (!getAuthority().hasPermission(workflow, "execute") &&
                    !getAuthority().hasPermission(workflow, "task execute")) {
                    throw AuthorizationRuntimeException.createExceptionForCurrentUser(
                            "execute or task execute", workflow.getName());
                }
            }
            catch (PersistenceException e) {
                // A persistence failure during the permission check is reported as an
                // authorization failure, so the request is refused.
                throw new AuthorizationRuntimeException(
                    "Security Exception: could not validate user permissions - " + e.toString(), e);
            }
        }
        else {
            getAuthority().assertPermission(workflow, "execute");
        }
        
        if (!workflow.containsServerGroup(serverGroup)) {
            StringBuilder msg = new StringBuilder();
            msg.append("Workflow \"");
            msg.append(workflow.getName());
            msg.append("\" can not be run in environment \"");
            msg.append(serverGroup.getName());
            msg.append("\".");

            throw new IllegalArgumentException(msg.toString());
        }

        getAuthority().assertPermission(serverGroup, "use");
    }

    
    protected Authority getAuthority() {
        return Authority.getInstance();
    }
    

    /**
     * Reads the highest BATCH_ID through plain JDBC on the baseDataSource bean. On an empty table
     * MAX yields NULL, which getLong returns as 0, so the first id handed out is 1. Any failure
     * becomes a PersistenceRuntimeException. Result set, statement and connection are closed in
     * that order, and errors while closing are ignored.
     */
    protected void setMaxContextId() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // set batch id
            DataSource dataSource = (DataSource) SpringSupport.getInstance().
                getBean("baseDataSource");
            conn = dataSource.getConnection();
            stmt = conn.prepareStatement("SELECT MAX(BATCH_ID) AS MAX_BATCH_ID" +
                                " FROM BUILD_REQUEST");
            rs = stmt.executeQuery();
            if (rs.next()) {
                this.contextId = rs.getLong("MAX_BATCH_ID");
            }

        }
        catch (Exception e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception e){}
            }
            
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e){}
            }
            
            if (conn != null) {
                try { conn.close(); } catch (Exception e){}
            }
        }
    }

    
    protected boolean isPreflightRequest(BuildRequest request) {
        // A request without a build life counts as not preflight.
        boolean result = false;
        BuildLife buildLife = request.getBuildLife();
        if (buildLife != null) {
            result = buildLife.isPreflight();
        }
        
        return result;
    }

    
    protected boolean isDelayedRequest(BuildRequest request) {
        Date delayUntilDate = request.getDelayUntilDate();
        // Only a date strictly after now delays a request; a null or past date lets it run at
        // once.
        return (delayUntilDate != null && delayUntilDate.after(new Date()));
    }
    
    
    /**
     * Marks the request DELAYED_BUILD, sets its start date to now and its workspace date to the
     * delay date, and commits before scheduling. The task keeps only a handle and reloads the
     * request in its own unit of work when it fires on the scheduler's thread, then re-enters
     * runBuild or runWorkflow depending on runBuild.
     */
    protected void delayRequest(BuildRequest request, final boolean runBuild) {
        log.debug("Delaying request of " + request.getName() +
            " to " + request.getDelayUntilDate());

        request.setStatus(BuildRequestStatusEnum.DELAYED_BUILD);
        
        request.setStartDate(new Date());
        request.setWorkspaceDate(request.getDelayUntilDate());
        
        getPersistenceHelper().commitCurrentUnitOfWork();
        
        try {
            String eventName = getNameForDelayedRequest(request);
            Scheduler.getInstance().addOneTimeEvent(eventName,
                new Runnable() {
                    private Handle requestHandle = Handle.valueOf(request);
                    private boolean doRunBuild = runBuild;
                    
                    public void run() {
                        if (log.isInfoEnabled()) {
                            log.info("Running delayed request " + requestHandle);
                        }
                        
                        BuildRequest request = null;
                        UnitOfWork uow = null;
                        try {
                            uow = getPersistenceHelper().createUnitOfWork();
                            // If dereferencing yields null, nothing runs, but the unit of work is
                            // still committed and closed.
                            request = (BuildRequest) requestHandle.dereference();
                            if (request != null) {
                                // make sure we are using the delay-until-date 
                                // as the workspace date
                                request.setWorkspaceDate(request.getDelayUntilDate());
                                if (doRunBuild) {
                                    runBuild(request);
                                }
                                else {
                                    runWorkflow(request);
                                }
                            }
                            // Commits whatever runBuild or runWorkflow left pending in this unit
                            // of work.
                            uow.commit();
                        }
                        catch (PersistenceException pe) {
                            log.error(pe.getMessage(), pe);
                        }
                        catch (Exception e) {
                            // Any other failure marks the reloaded request FAILED in the same unit
                            // of work. A failure to commit that status is only logged.
                            log.error(e.getMessage(), e);
                            if (uow != null && request != null) {
                                try {
                                    request.setStatus(BuildRequestStatusEnum.FAILED);
                                    uow.commit();
                                }
                                catch (PersistenceException pe) {
                                    log.error(pe.getMessage(), pe);
                                }
                            }
                        }
                        finally {
                            if (uow != null) {
                                uow.close();
                            }
                        }
                    }
                },
                request.getDelayUntilDate());
        }
        catch (AnthillException e) {
            // A scheduling failure is rethrown unchecked after the DELAYED_BUILD status has
            // already been committed above.
            throw new AnthillRuntimeException("Unable to schedule delayed request", e);
        }
    }
    
    
    /**
     * True means a running context absorbed the requests, and runBuilds then creates no context of
     * its own for them.
     */
    protected boolean mergeBuildRequests(BuildRequest[] requests) {
        boolean merged = false;
        
        if (isEligibleForMerge(requests)) {
            merged = mergeBuildRequestsIntoRequestContext(requests);
        }

        return merged;
    }
    
    
    /**
     * The first context in the snapshot whose mergeRequests accepts the requests takes them; the
     * snapshot follows the order in which contexts were registered.
     */
    protected synchronized boolean mergeBuildRequestsIntoRequestContext(BuildRequest[] requests) {
        boolean merged = false;
        RequestContext[] contextArray = getContexts();
        for (int i = 0; !merged && i < contextArray.length; i++) {
            // score requests to find if we can/should merge them
            if (contextArray[i].mergeRequests(requests)) {
                merged = true;
                break;
            }
        }
        
        return merged;
    }
    
    
    /**
     * Judged by the first request's source. REPOSITORY requests follow isMergingRequests and
     * SCHEDULED requests always try to merge. MANUAL requests merge only when none of them is
     * preflight and isMergingManualRequests is set. Any other source never merges.
     */
    private boolean isEligibleForMerge(BuildRequest[] requests) {
        boolean attemptMerge = false;
        RequestSourceEnum requestSource =
            requests[0].getRequestSource();
               
        if (RequestSourceEnum.REPOSITORY.equals(requestSource)) {
            attemptMerge = isMergingRequests();
        }
        else if (RequestSourceEnum.SCHEDULED.equals(requestSource)) {
            attemptMerge = true;
        }
        else if (RequestSourceEnum.MANUAL.equals(requestSource)) {
            // check all build request parameters to see if we should skip merging manual requests
            boolean isPreflight = false;
            
            for (BuildRequest request : requests) {
                if (request.isPreflight()) {
                    isPreflight = true;
                    break;
                }
            }
                        
            // Merge if ALL of the requests are not preflight, and we are told to merge manual requests
            attemptMerge = !isPreflight && isMergingManualRequests();
            
            return attemptMerge;
        }
        return attemptMerge;
    }

    
    /**
     * Groups greedily: each request joins the first existing group it is connected to, or founds a
     * new group. Example: A (batch 7), then B (no batch, profile connected to A's) and C (batch 9,
     * unconnected) give [A, B] and [C]. A request connected to two groups joins only the first,
     * and groups are never joined to each other. Order within a group follows the input.
     */
    protected BuildRequest[][] groupRequests(BuildRequest[] requests) {
        BuildRequest[][] groupedRequests = (BuildRequest[][]) null;
        
        // only group the scheduled requests
        if (requests.length > 1 &&
        RequestSourceEnum.SCHEDULED.equals(
        requests[0].getRequestSource())) {
            List<RequestGroup> groupList = new ArrayList<RequestGroup>();
            
            // sort the requests and break them into groups using the dependency
            // graph
            RequestGroup group = new RequestGroup(requests[0]);
            groupList.add(group);
            
            for (int i = 1; i < requests.length; i++) {
                boolean foundGroup = false;
                for (int g = 0; !foundGroup && g < groupList.size(); g++) {
                    group = groupList.get(g);
                    if (group.isConnected(requests[i])) {
                        group.addRequest(requests[i]);
                        foundGroup = true;
                    }
                }
                
                if (!foundGroup) {
                    group = new RequestGroup(requests[i]);
                    groupList.add(group);
                }
            }
            
            groupedRequests = new BuildRequest[groupList.size()][];
            for (int g = 0; g < groupList.size(); g++) {
                group = groupList.get(g);
                groupedRequests[g] = group.getRequests();
            }
        }
        else {
            // Single requests and non-scheduled arrays stay together as one group.
            groupedRequests = new BuildRequest[][] { requests };
        }
        
        log.info(requests.length
            + " build requests broken into " + groupedRequests.length
            + " groups.");
        
        return groupedRequests;
    }

    
    /**
     * Runs on the event thread. Only requests with a build profile are passed to their context; a
     * failed workflow-only request is ignored here.
     */
    synchronized void handleBuildRequestFailedEvent(BuildRequestFailedEvent event) {
        BuildRequest request = event.getBuildRequest();
        if (request.getBuildProfile() != null) {
            RequestContext context = getContext(request);
            if (context != null) {
                context.markAsFailed(request);
            }
            else {
                log.error("Unable to find a context for failed request " +
                    request.getProject().getName() + " - " +
                    request.getWorkflow().getName() + " (" +
                    request.getId() + ")");
            }
        }
    }
    
    
    synchronized void handleWorkflowEndEvent(WorkflowEndEvent event) {
        // Only workflows that originate builds are reported to a context; ends of other workflows
        // are ignored.
        if (event.getSource().getWorkflow().isOriginating()) {
            BuildRequest request = event.getBuildRequest();
            RequestContext context = getContext(request);
            if (context != null) {
                context.markAsCompleted(request);
            }
            else {
                log.error("Unable to find a context for completed request " +
                    request.getProject().getName() + " - " +
                    request.getWorkflow().getName() + " (" +
                    request.getId() + ")");
            }
        }
    }


    protected LinkedBlockingQueue<Runnable> getRequestQueue() {
        // These queues are shared with the worker threads; overriding an accessor changes which
        // queue producers feed, while each thread keeps draining through the same accessor.
        return requestQueue;
    }


    protected LinkedBlockingQueue<RequestContext> getContextQueue() {
        return contextQueue;
    }


    protected LinkedBlockingQueue<BuildRequest> getWorkflowQueue() {
        return workflowQueue;
    }
    
    
    protected LinkedBlockingQueue<EventObject> getEventQueue() {
        return eventQueue;
    }

    protected synchronized long getNextContextId() {
        // Synchronized so that runBuilds and runWorkflow, which both draw ids, never receive the
        // same one.
        return ++this.contextId;
    }
    
    
    protected RequestContext createRequestContext(BuildRequest[] requests, Long id, boolean restart) {
        // Overridable factory; the new context is only registered once the context thread takes it
        // from the queue.
        return new RequestContext(this, requests, id, restart);
    }


    protected BuildServicePersistenceHelper getPersistenceHelper() {
        return persistenceHelper;
    }

    
    @Override
    public synchronized String toString() {
        // Concatenates each registered context's debug string from a snapshot of the list.
        StringBuilder sb = new StringBuilder();
        RequestContext[] contexts = getContexts();
        if (contexts != null) {
            for (RequestContext context : contexts) {
                sb.append(context.toDebugString());
            }
        }
        
        return sb.toString();
    }
    
    
    protected class BuildRequestFailedEventListener implements EventListener {
        /**
         * Only enqueues the event, so the publisher never waits for context updates.
         */
        public synchronized void handleEvent(EventObject event) {
            if (event instanceof BuildRequestFailedEvent) {
                getEventQueue().add(event);
            }
        }

        public Class<?> getEventClass() {
            return BuildRequestFailedEvent.class;
        }

        public Criteria[] getCriteria() {
            return null;
        }
    }
    
    
    protected class WorkflowEndEventListener implements EventListener {
        /**
         * Only enqueues the event; the EventProcessor thread later applies it to the matching
         * context.
         */
        public synchronized void handleEvent(EventObject event) {
            if (event instanceof WorkflowEndEvent) {
                getEventQueue().add(event);
            }
        }

        public Class<?> getEventClass() {
            return WorkflowEndEvent.class;
        }

        public Criteria[] getCriteria() {
            return null;
        }
    }
    
    
    
    /**
     * Helper method to determine if the server is in an administrative lock.
     *
     * @return true if server is in administrative lock false otherwise
     */
    protected boolean isServerInAdministrativeLock() {
        // If the settings cannot be restored, the failure is logged and the server is treated as
        // unlocked, so queuing goes ahead.
        boolean inLock = false;

        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            inLock = settings.isServerInAdministrativeLock();
        }
        catch (PersistenceException e) {
            log.warn("Unable to restore server setting to determine if server " +
            		 "is in administrative lock.", e);
        }

        return inLock;
    }
    
    
    /**
     * Moves runners from requestQueue into the pool. Catching Throwable keeps the loop alive if
     * take is interrupted or the pool refuses a runner.
     */
    private class RequestProcessor implements Runnable {
        
        public void run() {
            while (!isShutdown()) {
                Runnable runnable = null;
                try {
                    runnable = getRequestQueue().take();
                    threadPool.execute(runnable);
                }
                catch (Throwable t) {
                    log.error(t.getMessage(), t);
                }
            }
        }
    }
    
    
    /**
     * Contexts run one at a time, because run is called directly on this thread. Each context is
     * registered before it runs and gets a fresh unit of work. An Exception from run is logged and
     * the context stays registered; only a Throwable escaping the inner block, such as an Error,
     * reaches completeContext.
     */
    private class ContextProcessor implements Runnable {
        
        public void run() {
            while (!isShutdown()) {
                RequestContext context = null;
                try {
                    context = getContextQueue().take();
                    addContext(context);
                    // A context taken after shutdown is registered but not run, and the loop
                    // exits.
                    if (!isShutdown()) {
                        UnitOfWork uow = null;
                        try {
                            uow = getPersistenceHelper().createUnitOfWork();
                            context.run();
                        }
                        catch (Exception e) {
                            log.error("Error running build requests in context.", e);
                        }
                        finally {
                            if (uow != null) {
                                uow.close();
                            }
                        }
                    }
                    else {
                        break;
                    }
                }
                catch (Throwable t) {
                    if (context != null) {
                        completeContext(context);
                    }
                    log.error(t.getMessage(), t);
                }
            }
        }
    }
    
    
    /**
     * Starts each queued request in its own fresh unit of work, one at a time; a failure is logged
     * and the loop moves on to the next request.
     */
    private class WorkflowProcessor implements Runnable {
        
        public void run() {
            while (!isShutdown()) {
                BuildRequest request = null;
                try {
                    request = getWorkflowQueue().take();
                    if (!isShutdown()) {
                        UnitOfWork uow = null;
                        try {
                            uow = getPersistenceHelper().createUnitOfWork();
                            startWorkflowExecution(request);
                        }
                        catch (Exception e) {
                            log.error("Error starting workflow execution.", e);
                        }
                        finally {
                            if (uow != null) {
                                uow.close();
                            }
                        }
                    }
                    else {
                        break;
                    }
                }
                catch (Throwable t) {
                    log.error(t.getMessage(), t);
                }
            }
        }
    }
    
    
    /**
     * Dispatches queued events by type in a fresh unit of work. The handlers are synchronized on
     * the service, so they never interleave with runBuilds or the restart methods.
     */
    private class EventProcessor implements Runnable {
        
        public void run() {
            while (!isShutdown()) {
                EventObject event = null;
                try {
                    event = getEventQueue().take();
                    if (!isShutdown()) {
                        UnitOfWork uow = null;
                        try {
                            uow = getPersistenceHelper().createUnitOfWork();
                            if (event instanceof BuildRequestFailedEvent) {
                                BuildRequestFailedEvent buildRequestFailedEvent = (BuildRequestFailedEvent)event;
                                handleBuildRequestFailedEvent(buildRequestFailedEvent);
                            }
                            else if (event instanceof WorkflowEndEvent) {
                                WorkflowEndEvent workflowEndEvent = (WorkflowEndEvent)event;
                                handleWorkflowEndEvent(workflowEndEvent);
                            }
                            else {
                                log.error("Unrecognized event type found on event queue. Ignoring event of type: " + event.getClass());
                            }
                        }
                        catch (Exception e) {
                            log.error("Error processing event in BuildService", e);
                        }
                        finally {
                            if (uow != null) {
                                uow.close();
                            }
                        }
                    }
                    else {
                        break;
                    }
                }
                catch (Throwable t) {
                    log.error(t.getMessage(), t);
                }
            }
        }
    }

    @Override
    public Collection<BuildRequest> getWaitingForRequests(BuildRequest request) {
        // A request without a registered context is waiting for nothing, so an empty list comes
        // back; otherwise the context's process state for the request answers.
        RequestContext context = getContext(request);
        if (context == null) {
            return new ArrayList<BuildRequest>();
        }
        ProcessState state = context.getProcessState(request);
        return state.getWaitingForRequests();
    }
}
