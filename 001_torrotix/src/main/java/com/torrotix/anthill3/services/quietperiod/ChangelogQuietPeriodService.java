/*
 * Runs the quiet period as a revision check job and blocks until that job ends.
 * updateWorkspaceDate binds a lookup context for the build request and chooses an agent selector.
 * It configures a RevisionCheckJobDelegate with the request's dates, the project's quiet period
 * and the config's timeout, then wraps it in a VanillaJobRequest together with lock requests. A
 * QPJobEndedEventListener filtered to that request is registered, and the request is recorded in a
 * map so abort can find it. The calling thread then runs the job and waits on the listener's
 * monitor. The listener parses the job's "job-result" property into a date and wakes the waiter; a
 * non-null date becomes the quiet period date and marks source changes as found.
 */
package com.torrotix.anthill3.services.quietperiod;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobRequest;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.lock.LockableResourceFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.QuietPeriodConfigChangeLog;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.LockableResourceRef;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.jobdelegates.revisioncheck.RevisionCheckJobDelegate;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.anthill3.services.event.criteria.FieldEqualsCriteria;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.services.jobs.AgentSelector;
import com.torrotix.anthill3.services.jobs.FilteredEnvironmentAgentSelector;
import com.torrotix.anthill3.services.jobs.FixedAgentSelector;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.services.jobs.JobEndedEvent;
import com.torrotix.anthill3.services.jobs.JobRequest;
import com.torrotix.anthill3.services.jobs.JobService;
import com.torrotix.anthill3.services.lock.LockableResourceRequest;
import com.torrotix.commons.util.logging.LoggingContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides a quiet period implementation that runs a revision check job to determine changes
 */
public class ChangelogQuietPeriodService
        extends QuietPeriodService {


    private static final Logger log = Logger.getLogger(ChangelogQuietPeriodService.class);

    //**********************************************************************************************
    // Class Data
    //**********************************************************************************************
    private static ChangelogQuietPeriodService instance = new ChangelogQuietPeriodService();

    //**********************************************************************************************
    // Class Methods
    //**********************************************************************************************
    /**
     * @return this singleton instance
     */
    public static ChangelogQuietPeriodService getInstance() {
        // Created when the class loads; every caller shares this instance and its request map.
        return instance;
    }


    /**
     * One-shot listener for the end of a single quiet period job. Its monitor is also the lock
     * updateWorkspaceDate waits on.
     */
    protected static class QPJobEndedEventListener
        implements EventListener {
    
        /**
         * Used only to build the criteria, so this listener is asked about the end of its own job
         * only.
         */
        private final JobRequest request;
        /**
         * Read by the waiting thread once the wait ends. It stays null when the job reports no
         * result or a value that is not a number.
         */
        private Date workspaceDate = null; //sets the date for the current workspace (as of this QP job execution)
        
        public QPJobEndedEventListener(JobRequest request) {
            this.request = request;
        }
    
        public Date getWorkspaceDate() {
            // Returns a copy, so a caller changing the returned Date cannot change the value held
            // here.
            return (workspaceDate == null)
                ? null
                : (Date)workspaceDate.clone();
        }
    
        /**
         * Synchronized so that notifyAll runs while holding this object's monitor, as
         * Object.notifyAll requires. It also keeps the waiting thread blocked until this whole
         * method, including the finally block, has returned.
         */
        public synchronized void handleEvent(EventObject event) {
            if (event instanceof JobEndedEvent) {
                UnitOfWork uow = null;
                try {
                    uow = UnitOfWork.create(UserFactory.getSystemUser());
                    JobEndedEvent endEvent = (JobEndedEvent) event;
                    Job job = endEvent.getJob();
                    JobTrace jobTrace = job.getJobTrace();
                    // The property is read as epoch milliseconds in string form. For example,
                    // "1000" becomes a Date one second after the epoch.
                    String timeStr = jobTrace.getProperty("job-result");
                    if(timeStr != null) {
                        //check to see if the timeStr is a valid long value that can be turned into a date
                        try {
                            long time = Long.parseLong(timeStr);
                            workspaceDate = new Date(time);
                        }
                        catch(NumberFormatException nfe) {
                            // A value that is not a number is logged and the date is left unset.
                            log.error(nfe);
                        }
                        
                    }
                    //let other threads know we are finished
                    notifyAll();
                    // The commit runs after notifyAll, but the waiter cannot resume until this
                    // method releases the monitor. So the commit, the listener removal and the
                    // close all happen first.
                    uow.commit();
                }
                catch (PersistenceException e) {
                    ExceptionService.getInstance().handleSystemException(e);
                    throw new PersistenceRuntimeException(e);
                }
                finally {
                    // The listener removes itself after its first JobEndedEvent, so it handles
                    // exactly one job end.
                    EventService.getInstance().removeEventListener(this);
                    if (uow != null) {
                        uow.close();
                    }
                }
            }
        }
    
        @Override
        @SuppressWarnings("unchecked")
        public Class<JobEndedEvent> getEventClass() {
            return JobEndedEvent.class;
        }
    
        
    
        @Override
        public Criteria[] getCriteria() {
            // A FieldEqualsCriteria built from the field name "request" and this listener's job
            // request.
            Criteria[] criteria = new Criteria[] { new FieldEqualsCriteria("request", request) };
            return criteria;
        }
    
    }

    
    
    /**
     * An entry exists only while updateWorkspaceDate runs for that build request, and abort uses
     * it to find the job. The map is wrapped in Collections.synchronizedMap because entries are
     * put, read and removed from different calls.
     */
    private Map<BuildRequest, JobRequest> buildrequest2jobrequest = 
            Collections.synchronizedMap(new HashMap<BuildRequest, JobRequest>());
    
    
    //**********************************************************************************************
    // Constructor
    //**********************************************************************************************
    /**
     * Hide singleton constructor.
     */
    private ChangelogQuietPeriodService() {
        super();
    }

    
    //**********************************************************************************************
    // Public Methods
    //**********************************************************************************************
    /**
     * Runs a revision check job for the build request and waits for it to end.
     * 
     * @param buildRequest the build request
     * @return the result holding the workspace date reported by the job; when a date is
     *         reported, source changes are marked as found.
     * @throws PersistenceException
     */
    @Override
    @SuppressWarnings("unchecked")
    public QuietPeriodUpdateResult updateWorkspaceDate(BuildRequest buildRequest) 
            throws PersistenceException {
        
        // Starts with a null date and no change found; that is what is returned when no agent can
        // be chosen.
        QuietPeriodUpdateResult result = new QuietPeriodUpdateResult();
        
        LookupContext context = new LookupContext(buildRequest);
        // Must be bound before getAgentSelectorForRequest, which reads LookupContext.getCurrent.
        // It is unbound in the outer finally block.
        LookupContext.bind(context);
        try {
            AgentSelector agentSelector = getAgentSelectorForRequest(buildRequest);
            
            BuildProfile profile = buildRequest.getBuildProfile();
            Project project = profile.getProject();
            // Assumes the project's quiet period config is the change-log kind. Any other kind
            // throws ClassCastException, which is not caught here and reaches the caller after the
            // finally block runs.
            QuietPeriodConfigChangeLog qpConfig =
                    (QuietPeriodConfigChangeLog) project.getQuietPeriodConfig();
            
            
            // The delegate gets the build request's start and workspace dates, the project's quiet
            // period and the configured timeout.
            RevisionCheckJobDelegate delegate =
                    RevisionCheckJobDelegate.createDelegate(profile);
            delegate.setStartDate(buildRequest.getStartDate());
            delegate.setWorkspaceDate(buildRequest.getWorkspaceDate());
            delegate.setQuietPeriod(project.getQuietPeriod());
            delegate.setTimeout(qpConfig.getTimeout());
            
            
            
            // The job reuses the build request's existing job trace, cast to VanillaJobTrace, and
            // carries the agent selector chosen above.
            JobRequest request = new VanillaJobRequest(
                    "Quiet Period for " + profile.getName(), profile,
                    buildRequest.getRequestSource(), buildRequest,
                    delegate, agentSelector, (VanillaJobTrace)buildRequest.getJobTrace());
            
            // Lock requests are attached before the job runs. The logging context is passed as
            // null.
            request.addLockableResourceRequests(resolveResourceRequests(buildRequest, null));
            
            QPJobEndedEventListener qpjoblistener = new QPJobEndedEventListener(request);
            
            // Registered before the job starts, so a job that ends at once cannot send its
            // JobEndedEvent before anyone is listening.
            EventService.getInstance().registerEventListener(qpjoblistener);
            
            JobService jobService = JobService.getInstance();
            
            // Recorded before the job starts, so an abort that arrives while the job runs finds
            // the request.
            buildrequest2jobrequest.put(buildRequest, request);
            
            try {
                // run and wait both happen while holding the listener's monitor. Because
                // handleEvent is synchronized, it cannot call notifyAll until wait releases the
                // monitor, so the wake-up cannot be lost between starting the job and waiting.
                synchronized(qpjoblistener) {
                    jobService.run(request);
                    // Waits with no timeout until the listener's handleEvent calls notifyAll.
                    qpjoblistener.wait();
                }
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag for callers, then aborts the job that is still
                // running and reports the interruption.
                Thread.currentThread().interrupt();
                jobService.abort(request);
                ExceptionService.getInstance().handleSystemException(e);
            }
            catch (Exception e) {
                // Other failures, such as a failed job start, are reported and not rethrown. The
                // result is still filled from whatever date the listener holds.
                EventService.getInstance().removeEventListener(qpjoblistener);
                ExceptionService.getInstance().handleSystemException(e);
            }
            finally {
                // Runs on success, interruption and failure alike; the result always takes
                // whatever date the listener holds, possibly null.
                result.setQuietPeriodDate(qpjoblistener.getWorkspaceDate());
                
                // A non-null date is the only thing that marks changes as found. For "job-result"
                // "1000" the result gets that date, a true flag and the message "Source Changes
                // Found".
                if(qpjoblistener.getWorkspaceDate() != null) {
                    result.setSourceChangeFound(true);
                    result.logMessage("Source Changes Found");
                }
            }
        }
        catch (RequiredAgentOfflineException e) {
            // With no usable agent filter the error is reported and the empty result, with a null
            // date and false, is returned.
            ExceptionService.getInstance().handleSystemException(e);
        }
        finally {
            // Removing the entry means a later abort for this build request does nothing.
            buildrequest2jobrequest.remove(buildRequest);
            LookupContext.unbind();
        }
        
        return result;
    }

    @Override
    public void abort(BuildRequest request) {
        // Does nothing when no quiet period job is running for the request.
        JobRequest jobRequest = buildrequest2jobrequest.get(request);
        
        if (jobRequest != null) {
            JobService.getInstance().abort(jobRequest);
        }
    }
    

    
    
    //**********************************************************************************************
    // Private Methods
    //**********************************************************************************************
    private AgentSelector getAgentSelectorForRequest(BuildRequest buildRequest) throws RequiredAgentOfflineException {
        // An agent already on the request's job trace is reused. Otherwise an agent is chosen
        // through the quiet period's agent filter within the request's server group.
        AgentSelector agentSelector = null;
        JobTrace existingJobTrace = buildRequest.getJobTrace(); 
        // agent already assigned?
        if (existingJobTrace != null && existingJobTrace.getAgent() != null) {
            // Pins the job to the agent already assigned to the request's job trace.
            agentSelector = new FixedAgentSelector( new Agent[] {existingJobTrace.getAgent()}, true );
            
        } else {
            BuildProfile profile = buildRequest.getBuildProfile();
            Project project = profile.getProject();
            QuietPeriodConfigChangeLog quietPeriodConfig =
                    (QuietPeriodConfigChangeLog)project.getQuietPeriodConfig();

            // Select an agent through the quiet period's agent filter
            AgentFilter filter = quietPeriodConfig.getAgentFilter();
            ServerGroup environment = buildRequest.getServerGroup();
            // Without a filter no agent can be chosen, so this throws
            // RequiredAgentOfflineException, which updateWorkspaceDate catches and reports.
            if (filter == null) {
                throw new RequiredAgentOfflineException("No agent filter for change log" + 
                        " quiet period on project " + profile.getProject().getName());
            }
            agentSelector = new FilteredEnvironmentAgentSelector(environment, filter, 
                    LookupContext.getCurrent());
        }
        return agentSelector;
    }
    
    
    protected boolean isWorkflowLockingDisabled() {
        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case; unset or any other value leaves locking enabled.
        return Boolean.getBoolean("com.torrotix.anthill3.services.workflow.workflowLockingDisabled");
    }
    

    /**
     * Resolves all of the lockable resource requests for a given workflow and 
     * environment. The order of the output requests is deterministic.
     * <p>
     * This method returns an empty collection if workflow locking has been disabled.
     * 
     * @param request The build request.
     * @param logContext the logging context (not used)
     * 
     * @return A non-null (possibly empty) collection of lockable resource 
     *         requests.
     */
    protected List<LockableResourceRequest> resolveResourceRequests(BuildRequest request, LoggingContext logContext) 
    {
        // The output order is the environment's resource first, then the workflow's resource
        // references in the collection's iteration order.
        if (!isWorkflowLockingDisabled()) {
            Collection<LockableResourceRef> lockResRefList = request.getWorkflow().getLockableResourceRefs();
            List<LockableResourceRequest> requestList = new ArrayList<LockableResourceRequest>();
            
            ServerGroup env = request.getServerGroup();
            // An exclusively locking workflow asks for -1 permits on the environment, otherwise 1;
            // the same mapping is used for each resource reference below.
            int envPermitCount = request.getWorkflow().isExclusivelyLockingEnv() ? -1 : 1;
            
            LockableResource envLockableResource;
            try {
                // The environment's lockable resource is created if missing. A
                // PersistenceException is rethrown unchecked, since this method declares no
                // checked exceptions.
                envLockableResource = LockableResourceFactory.getInstance().getOrCreateForEnvironment(env);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            requestList.add(new LockableResourceRequest(envLockableResource, envPermitCount));
            
            LookupContext context = new LookupContext(request);
            // Bound only around reading the resource references; the finally block unbinds it on
            // the early return too.
            LookupContext.bind(context);

            try {
                if (lockResRefList == null || lockResRefList.isEmpty()) {
                    // With no references, the list holds just the environment request.
                    return requestList;
                }

                for (LockableResourceRef lockResRef : lockResRefList) {
                    int resPermitCount = lockResRef.isExclusive() ? -1 : 1;
                    LockableResource lockableResource = lockResRef.getLockableResource();

                    requestList.add(new LockableResourceRequest(lockableResource, resPermitCount));
                }
            }
            finally {
                LookupContext.unbind();
            }

            return requestList;
        }

        // With workflow locking disabled no locks are requested at all, not even the environment
        // lock.
        return Collections.emptyList();
    }

}
