/*
 * Runs the jobs of one workflow case in the order set by its workflow definition's dependency
 * graph, where each vertex holds a job config. runJobs starts the source vertices, and runJob
 * builds an agent filter, an agent selector and a JobRequest for each job (or iteration),
 * registers it in runningJobSet and the job's JobGraphJobState, then either submits it to
 * JobService or, for an already successful recovered trace, sends its end event at once.
 * handleJobEndedEvent records the outcome in the status flags, removes the request, and starts
 * children whose parents are all complete or the next parallel iteration. Once no request is left
 * running it hands the case to WorkflowService for completion. suspend, abort and prioritize act
 * on whatever requests are running at the moment.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.fixed.AgentFilterImplFixed;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobRequest;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobRequest;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTrace;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.JobIterationPlan;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.exception.ExceptionLogHelper;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.services.scheduler.Scheduler;
import com.torrotix.anthill3.services.workflow.JobRestartConfig;
import com.torrotix.anthill3.services.workflow.WorkflowExecutionParameters;
import com.torrotix.anthill3.services.workflow.WorkflowService;
import com.torrotix.commons.dag.Vertex;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class implements the logic to run Jobs of a Workflow using their dependencies.
 * 
 */
public class JobGraph {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    protected static final Logger log = Logger.getLogger(JobGraph.class.getName());
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    private WorkflowCase workflowCase;
    /**
     * Holds the recover, restart and reschedule settings read when looking up old traces, creating
     * requests and handling an offline agent. The constructor replaces a null argument with a
     * default instance.
     */
    private WorkflowExecutionParameters workflowParams;
    
    /**
     * Requests enter in addJobRequest and leave in completeJobRequest, and handleJobEndedEvent
     * treats an empty set as the end of the workflow. The wrapper locks single calls only, so
     * loops over the set must hold the set's own lock, as suspend, abort and prioritize do.
     */
    private final Set<JobRequest> runningJobSet =
            Collections.synchronizedSet(new HashSet<JobRequest>());
    
    /**
     * One state per job config, created on the job's first run by createJobState and never removed
     * here. addJobRequest and completeJobRequest throw IllegalStateException when the entry is
     * missing.
     */
    private final Map<WorkflowDefinitionJobConfig, JobGraphJobState> jobStateMap =
            Collections.synchronizedMap(
                    new HashMap<WorkflowDefinitionJobConfig, JobGraphJobState>());
    
    // this flag keeps track of if the WorkflowCase has
    // suffered a failed Job during this exection
    private boolean failed = false;

    /**
     * Set by abort() or by a job that ended ABORTED. runSingleJob and runJobIteration check it
     * after building the selector and return before any request is created. handleJobEndedEvent
     * also skips the iteration checks while it is set.
     */
    private boolean aborted = false;
    
    /**
     * Set by suspend() or by a job that ended SUSPENDED. It is read at the same points as aborted
     * and has the same effect on new requests and iteration checks.
     */
    private boolean suspended = false;
    
    /**
     * Set only when a job ends with SUCCESS_WARN, and never reset by this class.
     */
    private boolean warned = false;
    
    /**
     * Set only when a job ends with plain SUCCESS, and never reset by this class.
     */
    private boolean hadJobSuccess = false;
    
    /**
     * Trace id of the latest job that ended FAILED. Each later failure overwrites it.
     */
    private Long failedJobId = null;
    
    
    /**
     * Constructor
     */
    public JobGraph(WorkflowCase workflowCase) {
        // Delegates with a fresh default parameter set, so a graph built this way neither
        // recovers, restarts nor reschedules unless the defaults say so.
        this(workflowCase, new WorkflowExecutionParameters());
    }
    
    
    /**
     * Constructor
     */
    public JobGraph(WorkflowCase workflowCase, WorkflowExecutionParameters workflowParams) {
        setWorkflowCase(workflowCase);
        setWorkflowParams(workflowParams);
        
        // Replacing null here lets the rest of the class call getWorkflowParams() without checking
        // for null.
        if (getWorkflowParams() == null) {
            setWorkflowParams(new WorkflowExecutionParameters());
        }
    }


    /**
     * Run Jobs that are not dependent on existing Jobs.
     */
    public synchronized void runJobs() throws Throwable {
        // A case whose workflow has neither its own definition nor a referenced library definition
        // cannot be run. The message names the workflow so the user can attach one.
        if (getWorkflowDef() == null) {
            throw new Exception("No workflow definition found for Workflow: "
                    + getWorkflowCase().getWorkflow().getName()
                    + ". Please create a workflow definition for the "
                    + " workflow, or have it reference a library Workflow definiton.");
        }
        // Source vertices are the entry points of the graph. Every other job is started later,
        // from completeJob or runNextIterationBeforeCompletion, once its parents are complete.
        Vertex<WorkflowDefinitionJobConfig>[] sources = getWorkflowDef().getSourceVertexArray();
        
        // A definition with no vertices has nothing to start and nothing that could ever end the
        // workflow, so it is rejected up front.
        if (sources.length == 0) {
            //What were you thinking? You must want to fail.
            throw new Exception("No jobs configured on this workflow to run!");
        }
        
        for (Vertex<WorkflowDefinitionJobConfig> source : sources) {
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig = source.getData();
            
            // runJob wraps any start-up error in a JobException after marking the graph failed.
            // The exception leaves this loop, so the sources after the failing one are not
            // started.
            runJob(workflowDefinitionJobConfig);
        }
    }

    
    /**
     * A job can be restarted only if its trace belongs to this case, it is done, and no direct
     * child has had any request created. Restarting after a child has started would rerun a parent
     * under work that depends on it.
     */
    public synchronized boolean isJobRestartable(WorkflowDefinitionJobTrace jobTrace) {
        if (!getWorkflowCase().equals(jobTrace.getWorkflowCase())) {
            return false;
        }
        if (!jobTrace.isDone()) {
            return false;
        }
        
        WorkflowDefinitionJobConfig workflowDefinitionJobConfig =
            jobTrace.getWorkflowDefinitionJobConfig();
        Vertex<WorkflowDefinitionJobConfig> jobVertex =
            getWorkflowDef().getVertex(workflowDefinitionJobConfig);
        
        // Only direct children are checked. hasJobRequests returns false for a child with no
        // state, so children that never started do not block a restart.
        for (Vertex<WorkflowDefinitionJobConfig> childVertex : jobVertex.getOutgoingArcsVertexArray()) {
            WorkflowDefinitionJobConfig childJobConfig = childVertex.getData();
            if (hasJobRequests(childJobConfig)) {
                return false;
            }
        }
        
        return true;
    }
    
    
    /**
     * Restarts a finished job in one of two modes: start completely fresh, or resume on the same
     * agent from a chosen step. It persists the trace change, clears the job's completed traces in
     * this graph, then runs the job or its iteration inside a freshly bound lookup and logging
     * context.
     */
    public synchronized void restartJob(WorkflowDefinitionJobTrace jobTrace, JobRestartConfig config)
                    throws PersistenceException, RequiredAgentOfflineException, JobException {
        if (!isJobRestartable(jobTrace)) {
            throw new IllegalArgumentException("Job can not be restarted in its workflow.");
        }
        
        WorkflowDefinitionJobConfig workflowDefinitionJobConfig =
            jobTrace.getWorkflowDefinitionJobConfig();
        Vertex<WorkflowDefinitionJobConfig> jobVertex =
            getWorkflowDef().getVertex(workflowDefinitionJobConfig);
        
        // Log a message about what is about to have beed done
        StringBuilder msgBuilder = new StringBuilder();
        // The acting user comes from the current unit of work, so the caller must have one open.
        User user = UnitOfWork.getCurrent().getUser();
        msgBuilder
            .append("User '")
            .append(user.getName())
            .append("' restarted the '")
            .append(jobTrace.getName())
            .append("' job from a status of ")
            .append(jobTrace.getStatus().getName())
            .append(".");
        
        // delete job trace so that it is started with a fresh trace and agent
        if (config.isSelectingNewAgent()) {
            // Deleting the trace means no stored trace is reused for this run, so a new trace is
            // created and a new agent is chosen through the normal filter path.
            msgBuilder.append(" User selected to restart the job completely and choose a new agent.");
            jobTrace.delete();
        }
        // restart on the same agent to specified step
        else {
            // getRestartStepIndex is zero-based. Index 2, for example, is reported to the user as
            // step number 3.
            msgBuilder
                .append(" User selected to restart the job on the same agent at step number ")
                .append(config.getRestartStepIndex() + 1) // +1 for humans
                .append(".");
            
            // The restart flag makes findExistingJobTrace load the stored traces, so the trimmed
            // trace is resumed and its agent is pinned by a FixedAgentSelector. The flag is set on
            // the shared parameter object, so it applies to every request this graph creates
            // afterwards.
            getWorkflowParams().setRestart(true);

            // Delete all step traces from the given step index onward.
            while (config.getRestartStepIndex() < jobTrace.getStepTraceArray().length) {
                // The step array length is read again on every pass, so the loop ends only once
                // the length falls to the restart index. For example, five step traces and index 2
                // leave two traces.
                jobTrace.removeStep(config.getRestartStepIndex());
            }
        }
        
        // The deletion or trimming is committed before the job is run again, so the lookup of
        // stored traces during the rerun sees the changed trace.
        UnitOfWork.getCurrent().commit();
        
        // this JobGraph instance needs to know the job is able to try
        // to run again
        clearCompletedJobTraces(jobVertex.getData());

        // this open/bind/try/finally is nearly duplicated from runJob.
        LoggingContext logContext = LoggingContext.open(getWorkflowCase());
        LookupContext context = new LookupContext(this.getWorkflowCase(), workflowDefinitionJobConfig);
        // Binding the context lets parameter resolution and agent filters during the run resolve
        // against this case and job. It is always unbound in the finally block, even when the run
        // throws.
        LookupContext.bind(context);
        try {
            if (log.isDebugEnabled()) {
                log.debug(msgBuilder.toString());
            }
            JobIterationPlan iterationPlan = workflowDefinitionJobConfig.getJobIterationPlan();
            if (iterationPlan != null) {
                if (iterationPlan.isParallelIteration()) {
                    // A restarted parallel iteration is counted as running, just as
                    // runIterativeJobInParallelIfNeeded counts newly added iterations.
                    incrementCurrentIterationsRunningInParallel(workflowDefinitionJobConfig);
                }
                // The iteration number comes from the old trace instead of addIteration, so the
                // same iteration slot is rerun rather than a new one added.
                runJobIteration(workflowDefinitionJobConfig, context, jobTrace.getIteration());
            }
            else {
                runSingleJob(workflowDefinitionJobConfig);
            }
        }
        finally {
            LookupContext.unbind();
            logContext.close();
        }
    }

    
    /**
     * Returns a stored trace only while recovering or restarting, and null otherwise, so a normal
     * run always gets a fresh trace. The factory is chosen the same way createJobRequest chooses
     * its request type: build-life traces when the case has a build life, operations traces when
     * it does not.
     */
    private JobTrace findExistingJobTrace(WorkflowDefinitionJobConfig workflowDefinitionJobConfig)
        throws PersistenceException {
        JobTrace existingJobTrace = null;
        // If this is being run during a recovery, then
        // restore all the job traces for this job
        // Get the most recent job to determine if:
        // any steps need to be recovered.
        // all steps are completed
        if (getWorkflowParams().isRecover() || getWorkflowParams().isRestart()) {
            JobTrace[] jobTraceArray = null;
            if (getBuildLife() != null) {
                jobTraceArray =
                    BuildLifeJobTraceFactory.getInstance().restoreAllForWorkflowCaseAndJobConfig(
                                    getWorkflowCase().getId(), workflowDefinitionJobConfig.getId());
            }
            else {
                jobTraceArray =
                    OperationsJobTraceFactory.getInstance().restoreAllForWorkflowCaseAndJobConfig(
                                    getWorkflowCase().getId(), workflowDefinitionJobConfig.getId());
            }

            if ((jobTraceArray != null) && (jobTraceArray.length > 0)) {
                // When several traces exist for this job config, the last element of the restored
                // array is the one resumed.
                existingJobTrace = jobTraceArray[jobTraceArray.length - 1];
            }
        }
        
        return existingJobTrace;
    }


    /**
     * Iteration form of the lookup. Among the restored traces it takes the first whose stored
     * iteration property, read as an integer, equals the requested iteration. For example,
     * iteration 2 matches a trace whose property is "2", and no match yields null.
     */
    private JobTrace findExistingJobTrace(WorkflowDefinitionJobConfig workflowDefinitionJobConfig, int iteration)
        throws PersistenceException {
        JobTrace existingJobTrace = null;
        // If this is being run during a recovery, then
        // restore all the job traces for this job
        // Get the job of the given iteration to determine if:
        // any steps need to be recovered.
        // all steps are completed
        if (getWorkflowParams().isRecover() || getWorkflowParams().isRestart()) {
            JobTrace[] jobTraceArray = null;
            if (getBuildLife() != null) {
                jobTraceArray =
                    BuildLifeJobTraceFactory.getInstance().restoreAllForWorkflowCaseAndJobConfig(
                                    getWorkflowCase().getId(), workflowDefinitionJobConfig.getId());
            }
            else {
                jobTraceArray =
                    OperationsJobTraceFactory.getInstance().restoreAllForWorkflowCaseAndJobConfig(
                                    getWorkflowCase().getId(), workflowDefinitionJobConfig.getId());
            }

            if ((jobTraceArray != null) && (jobTraceArray.length > 0)) {
                
                    for (JobTrace element : jobTraceArray) {
                        if (iteration ==
                            Integer.parseInt(element.getProperty("anthill.job.iteration"))) {
                            existingJobTrace = element;
                            break;
                        }
                    }
                
            }
        }
        
        return existingJobTrace;
    }

    
    /**
     * Returns a copy of the job's own filter, so each request binds its own filter object, or null
     * when the job config has none.
     */
    private AgentFilter getNewAgentFilterInstance(WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        // If there is a filter that is assigned to the job, and there is no
        // job trace match, then give it first priority  of the 3 options for a
        // job to execute.  Duplicate() the filter so that you dont bind
        // the same filter to all job requests for this job.
        AgentFilter filter = workflowDefinitionJobConfig.getJobAgentFilter();
        return (filter == null) ? null : filter.duplicate();
    }


    /**
     * Filter priority: the job's own filter first. Then, for jobs that use an agent, a filter
     * derived from the parent jobs. An agentless job with no filter gets null, which later
     * produces a null agent selector.
     */
    private AgentFilter getAgentFilter(WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        // If there is a filter that is assigned to the job, and there is no
        // job trace match, then give it first priority  of the 3 options for a
        // job to execute.  Duplicate() the filter so that you dont bind
        // the same filter to all job requests for this job.
        AgentFilter filter = getNewAgentFilterInstance(workflowDefinitionJobConfig);

        // If there is no filter assigned to the job config,
        // and it is not an agentless job, find the parent job(s)
        // and grab the agent that ran the job(s),
        // and use it as a fixed agent filter
        if (filter == null && !workflowDefinitionJobConfig.isAgentless()) {
            filter = getParentAgentFilter(workflowDefinitionJobConfig);
        }
        
        return filter;
    }
        

    /**
     * Same priority as the single-job form, but the parent lookup prefers the parent trace of the
     * same iteration.
     */
    private AgentFilter getAgentFilter(WorkflowDefinitionJobConfig jobConfig, int iteration) {
        // If there is a filter that is assigned to the job, and there is no
        // job trace match, then give it first priority  of the 3 options for a
        // job to execute.  Duplicate() the filter so that you dont bind
        // the same filter to all job requests for this job.
        AgentFilter filter = getNewAgentFilterInstance(jobConfig);

        // If there is no filter assigned to the job config,
        // find the parent job(s)
        // and grab the agent that ran the job(s),
        // and use it as a fixed agent filter
        if (filter == null && !jobConfig.isAgentless()) {
            filter = getParentAgentFilter(jobConfig, iteration);
        }

        return filter;
    }


    /**
     * Looks for an agent filter in three tiers. First, the agent that ran a completed parent
     * trace. Next, the first filter configured on a parent job. Last, the same search repeated on
     * the parents' parents.
     */
    private AgentFilter getParentAgentFilter(WorkflowDefinitionJobConfig jobConfig) {
        AgentFilter filter = null;
        Vertex<WorkflowDefinitionJobConfig> vertex = getWorkflowDef().getVertex(jobConfig);
        // get the traces for the previous job
        // and get the agent from the previous job execution and use as a fixed agent
        for (Vertex<WorkflowDefinitionJobConfig> parentVertex : vertex.getIncomingArcsVertexArray()) {
            WorkflowDefinitionJobConfig parentJobConfig = parentVertex.getData();
            List<WorkflowDefinitionJobTrace> parentTraceList = getCompletedJobTraces(parentJobConfig);
            if (parentTraceList != null && !parentTraceList.isEmpty()) {
                for (WorkflowDefinitionJobTrace parentTrace : parentTraceList) {
                    if (parentTrace.getAgent() != null) {
                        filter = new AgentFilterImplFixed(parentTrace.getAgent());
                        break;
                    }
                }
            }
        }

        // If no parent trace had an agent, use the first agent filter
        // configured on a parent job.
        if (filter == null) {
            // Reached only when no completed parent trace named an agent. The first parent, in arc
            // order, that has its own filter supplies a fresh copy.
            for (Vertex<WorkflowDefinitionJobConfig> parentVertex : vertex.getIncomingArcsVertexArray()) {
                WorkflowDefinitionJobConfig parentConfig = parentVertex.getData();
                filter = getNewAgentFilterInstance(parentConfig);
                if (filter != null) {
                    break;
                }
            }
        }

        // If there is still no agent filter, try and find the next
        // parent job up and check if the Job has an agent filter
        // or try and grab the agent that ran the Job
        if (filter == null) {
            // Climbs the graph one level per call. A vertex with no incoming arcs runs none of the
            // three loops and returns null, which ends the recursion along that branch.
            for (Vertex<WorkflowDefinitionJobConfig> parentVertex : vertex.getIncomingArcsVertexArray()) {
                WorkflowDefinitionJobConfig parentConfig = parentVertex.getData();
                filter = getParentAgentFilter(parentConfig);
                if (filter != null) {
                    break;
                }
            }
        }
        
        return filter;
    }


    /**
     * Iteration form of the parent search. A parent with exactly one completed trace gives its
     * agent whatever the iteration, as when the parent is not iterative. A parent with several
     * traces gives the agent of the trace whose iteration equals this one; for example, parent
     * traces for iterations 1 to 3 and iteration 2 give the agent of iteration 2.
     */
    private AgentFilter getParentAgentFilter(WorkflowDefinitionJobConfig jobConfig, int iteration) {
        AgentFilter filter = null;
        Vertex<WorkflowDefinitionJobConfig> vertex = getWorkflowDef().getVertex(jobConfig);
        // get the traces for the previous job
        // and get the agent from the previous job execution and use as a fixed agent
        for (Vertex<WorkflowDefinitionJobConfig> parentVertex : vertex.getIncomingArcsVertexArray()) {
            WorkflowDefinitionJobConfig parentJobConfig = parentVertex.getData();
            List<WorkflowDefinitionJobTrace> parentTraceList = getCompletedJobTraces(parentJobConfig);
            if (parentTraceList != null && !parentTraceList.isEmpty()) {
                if (parentTraceList.size() == 1) {
                    if (parentTraceList.get(0).getAgent() != null) {
                        filter = new AgentFilterImplFixed(parentTraceList.get(0).getAgent());
                        // This break is inside the loop over parents, so a single-trace parent
                        // with an agent ends the whole first tier.
                        break;
                    }
                }
                else {
                    for (WorkflowDefinitionJobTrace parentTrace : parentTraceList) {
                        if (parentTrace.getIteration() == iteration && parentTrace.getAgent() != null) {
                            filter = new AgentFilterImplFixed(parentTrace.getAgent());
                            // This break leaves only the loop over one parent's traces, so later
                            // parents can still replace the result.
                            break;
                        }
                    }
                }
            }
        }
        
        // If no parent trace had an agent, use the first agent filter
        // configured on a parent job.
        if (filter == null) {
            for (Vertex<WorkflowDefinitionJobConfig> parentVertex : vertex.getIncomingArcsVertexArray()) {
                WorkflowDefinitionJobConfig parentConfig = parentVertex.getData();
                filter = getNewAgentFilterInstance(parentConfig);
                if (filter != null) {
                    break;
                }
            }
        }

        // If there is still no agent filter, try and find the next
        // parent job up and check if the Job has an agent filter
        // or try and grab the agent that ran the Job
        if (filter == null) {
            for (Vertex<WorkflowDefinitionJobConfig> parentVertex : vertex.getIncomingArcsVertexArray()) {
                WorkflowDefinitionJobConfig parentConfig = parentVertex.getData();
                // Recursion keeps the iteration number, so ancestors are matched against the same
                // iteration all the way up.
                filter = getParentAgentFilter(parentConfig, iteration);
                if (filter != null) {
                    break;
                }
            }
        }

        return filter;
    }
    
    
    /**
     * Selector precedence: a stored trace that has an agent pins that agent, so a recovered job
     * resumes where it ran. A null filter yields a null selector. A fixed filter with exactly one
     * agent is pinned directly. Any other filter is evaluated against the case's server group.
     */
    private AgentSelector getAgentSelectorForJob(
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig, AgentFilter filter,
            JobTrace matchingJobTrace) throws RequiredAgentOfflineException {
        Agent singleAgent = getSingleAgent(filter);
        AgentSelector agentSelector = null;
        if (matchingJobTrace != null && matchingJobTrace.getAgent() != null) {
            agentSelector = new FixedAgentSelector(new Agent[]{matchingJobTrace.getAgent()}, true);
        } else if (filter == null) {
            agentSelector = null;
        } else if (singleAgent != null) {
            agentSelector = new FixedAgentSelector(
                    new Agent[]{singleAgent}, true);
        } else {
            // The filter context exposes the job config to the filter under the key
            // "workflowDefinitionJobConfig".
            Map<String, Object> filterContext = new HashMap<String, Object>();
            filterContext.put("workflowDefinitionJobConfig", workflowDefinitionJobConfig);
            agentSelector = new FilteredEnvironmentAgentSelector(getEnvironment(), filter,
                    LookupContext.getCurrent(), filterContext);
        }
        
        return agentSelector;
    }
    
    
    /**
     * Iteration form of the selector choice. The precedence is the same, but filters that are
     * neither empty nor a single fixed agent may be evaluated per iteration so that iterations
     * land on unique agents.
     */
    private AgentSelector getAgentSelectorForJob(
            WorkflowDefinitionJobConfig jobConfig, AgentFilter filter, JobIterationPlan iterationPlan,
            int iteration, JobTrace matchingJobTrace
    ) throws RequiredAgentOfflineException {
        Agent singleAgent = getSingleAgent(filter);
        AgentSelector agentSelector;
        if (matchingJobTrace != null && matchingJobTrace.getAgent() != null) {
            agentSelector = new FixedAgentSelector(
                    new Agent[]{matchingJobTrace.getAgent()}, true);
        } else if (filter == null) {
            agentSelector = null;
        } else if (singleAgent != null) {
            agentSelector = new FixedAgentSelector(
                    new Agent[]{singleAgent}, true);
        } else {
            Map<String, Object> filterContext = new HashMap<String, Object>();
            // Adds the underlying job config under "jobConfig" next to the workflow job config, so
            // iteration filters can see both.
            filterContext.put("jobConfig", jobConfig.getJobConfig());
            filterContext.put("workflowDefinitionJobConfig", jobConfig);
            
            // For unique-agent plans the selector receives this graph, the configured endpoints of
            // the case's server group, and the iteration number, instead of a plain environment
            // selector.
            if (iterationPlan.isRunningOnUniqueAgents()) {
                ServiceEndpoint[] endpoints =
                    AgentManager.getInstance().getConfiguredEndpointArray(getEnvironment());
                agentSelector = new FilteredIterationUniqueAgentSelector(this, jobConfig, endpoints,
                        iteration, filter, filterContext, LookupContext.getCurrent());
            }
            else {
                agentSelector = new FilteredEnvironmentAgentSelector(getEnvironment(), filter,
                    LookupContext.getCurrent(), filterContext);
            }
        }
        
        return agentSelector;
    }

    
    /**
     * Only a fixed filter listing exactly one agent yields an agent. A null filter fails the
     * instanceof test, so it returns null just as a multi-agent or non-fixed filter does.
     */
    private Agent getSingleAgent(AgentFilter filter) {
        Agent singleAgent = null;
        if (filter instanceof AgentFilterImplFixed) {
            AgentFilterImplFixed fixed = (AgentFilterImplFixed) filter;
            if (fixed.getAgents().length == 1) {
                singleAgent = fixed.getAgents()[0];
            }
        }
        
        return singleAgent;
    }
    

    /**
     * Builds a build-life request when the case has a build life and an operations request when it
     * does not. A stored trace keeps its own name and is passed on so the request resumes it;
     * otherwise the job config's name is used.
     */
    private JobRequest createJobRequest(WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            AgentSelector agentSelector, JobTrace existingJobTrace) {
        JobRequest jobRequest = null;
        if (getBuildLife() != null) {
            BuildLifeJobRequest blJobRequest = null;
            if (existingJobTrace != null) {
                blJobRequest = new BuildLifeJobRequest(existingJobTrace.getName(),
                            getBuildLife().getProfile(),
                            agentSelector,
                            new SimpleAgentJobDelegate(workflowDefinitionJobConfig.getJobConfig(),
                                    isPreflight()),
                            workflowDefinitionJobConfig,
                            getWorkflowCase(),
                            (BuildLifeJobTrace) existingJobTrace,
                            this);
            }
            else {
                blJobRequest = new BuildLifeJobRequest(workflowDefinitionJobConfig.getName(),
                            getBuildLife().getProfile(),
                            agentSelector,
                            new SimpleAgentJobDelegate(workflowDefinitionJobConfig.getJobConfig(),
                                    isPreflight()),
                            workflowDefinitionJobConfig,
                            getWorkflowCase(),
                            this);
            }
            blJobRequest.setLockForWorkflow(workflowDefinitionJobConfig.isJobLockForWorkflow());
            jobRequest = blJobRequest;
        }
        else {
            OperationsJobRequest opJobRequest = null;
            if (existingJobTrace != null) {
                opJobRequest = new OperationsJobRequest(existingJobTrace.getName(),
                            agentSelector,
                            new OperationsJobDelegate(workflowDefinitionJobConfig.getJobConfig()),
                            workflowDefinitionJobConfig,
                            getWorkflowCase(),
                            (OperationsJobTrace) existingJobTrace,
                            this);
            }
            else {
                opJobRequest = new OperationsJobRequest(workflowDefinitionJobConfig.getName(),
                            agentSelector,
                            new OperationsJobDelegate(workflowDefinitionJobConfig.getJobConfig()),
                            workflowDefinitionJobConfig,
                            getWorkflowCase(),
                            this);
            }
            opJobRequest.setLockForWorkflow(workflowDefinitionJobConfig.isJobLockForWorkflow());
            jobRequest = opJobRequest;
        }
        
        if (getWorkflowParams() != null) {
            // The request copies the recover and restart flags as they stand at creation, so
            // changes made to the parameters later do not reach requests that already exist.
            jobRequest.setRecover(getWorkflowParams().isRecover());
            jobRequest.setRestart(getWorkflowParams().isRestart());
        }
        
        // Registration happens before the request is submitted or its end event is sent. Without
        // it, handleJobEndedEvent would find the request missing from the running set and ignore
        // its end.
        addJobRequest(workflowDefinitionJobConfig, jobRequest);
        
        return jobRequest;
    }

    
    /**
     * Iteration form of request creation. It also names new requests per iteration and copies the
     * iteration properties onto them.
     */
    private JobRequest createJobRequest(WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            AgentSelector agentSelector, int iteration, Properties iterationProps,
            JobTrace existingJobTrace) {
        JobRequest jobRequest = null;
        
        JobIterationPlan iterationPlan = workflowDefinitionJobConfig.getJobIterationPlan();
        String iterationName = iterationPlan.getNameForIteration(iteration);
        if (iterationName == null) {
            // Without a configured name the iteration number in brackets is used, so iteration 3
            // of job "Deploy" is named "Deploy [3]".
            iterationName = "[" + iteration + "]";
        }
        
        if (getBuildLife() != null) {
            BuildLifeJobRequest blJobRequest = null;
            if (existingJobTrace != null) {
                blJobRequest = new BuildLifeJobRequest(existingJobTrace.getName(),
                            getBuildLife().getProfile(),
                            agentSelector,
                            new SimpleAgentJobDelegate(workflowDefinitionJobConfig.getJobConfig(),
                                    isPreflight()),
                            workflowDefinitionJobConfig,
                            getWorkflowCase(),
                            (BuildLifeJobTrace) existingJobTrace,
                            this, iteration);
            }
            else {
                String jobName = workflowDefinitionJobConfig.getName() + " " + iterationName;
                
                blJobRequest = new BuildLifeJobRequest(jobName,
                            getBuildLife().getProfile(),
                            agentSelector,
                            new SimpleAgentJobDelegate(workflowDefinitionJobConfig.getJobConfig(),
                                    isPreflight()),
                            workflowDefinitionJobConfig,
                            getWorkflowCase(),
                            this,
                            iteration);
            }
            blJobRequest.setLockForWorkflow(workflowDefinitionJobConfig.isJobLockForWorkflow());
            jobRequest = blJobRequest;
        }
        else {
            OperationsJobRequest opJobRequest = null;
            if (existingJobTrace != null) {
                opJobRequest = new OperationsJobRequest(existingJobTrace.getName(),
                            agentSelector,
                            new OperationsJobDelegate(workflowDefinitionJobConfig.getJobConfig()),
                            workflowDefinitionJobConfig,
                            getWorkflowCase(),
                            (OperationsJobTrace) existingJobTrace,
                            this, iteration);
            }
            else {
                String jobName = workflowDefinitionJobConfig.getName() + " " + iterationName;
                
                opJobRequest = new OperationsJobRequest(jobName,
                            agentSelector,
                            new OperationsJobDelegate(workflowDefinitionJobConfig.getJobConfig()),
                            workflowDefinitionJobConfig,
                            getWorkflowCase(),
                            this, iteration);
            }
            opJobRequest.setLockForWorkflow(workflowDefinitionJobConfig.isJobLockForWorkflow());
            jobRequest = opJobRequest;
        }
        
        if (getWorkflowParams() != null) {
            jobRequest.setRecover(getWorkflowParams().isRecover());
            jobRequest.setRestart(getWorkflowParams().isRestart());
        }
        
        // We can only set the ITERATION properties for new child traces so that
        // any resumed or recovered jobs retain their original ITERATION properties.
        if (existingJobTrace == null) {
            // Every property of the iteration is copied onto the new request. These are the same
            // values runJobIteration binds into the lookup context.
            Enumeration<?> propNameEnum = iterationProps.propertyNames();
            while (propNameEnum.hasMoreElements()) {
                String propName = (String) propNameEnum.nextElement();
                String propValue = iterationProps.getProperty(propName);
                
                jobRequest.setProperty(propName, propValue);
            }
        }
        
        addJobRequest(workflowDefinitionJobConfig, jobRequest);
        
        return jobRequest;
    }

    
    /**
     * Runs a job without an iteration plan. The state is created first because addJobRequest needs
     * it. Then it finds any stored trace, builds the filter and selector, creates and registers
     * the request, and either runs it or reports it ended. All of this is committed in the
     * caller's unit of work.
     */
    private void runSingleJob(WorkflowDefinitionJobConfig workflowDefinitionJobConfig)
            throws PersistenceException, RequiredAgentOfflineException, JobException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        createJobState(workflowDefinitionJobConfig);

        JobTrace matchingJobTrace = findExistingJobTrace(workflowDefinitionJobConfig);
        
        AgentFilter filter = getAgentFilter(workflowDefinitionJobConfig);
        AgentSelector agentSelector = getAgentSelectorForJob(
                workflowDefinitionJobConfig, filter, matchingJobTrace);
            
        // The flags are checked after selector construction, so a suspend or abort that arrived
        // meanwhile still stops the job before any request is registered.
        if (hadJobAborted() || hadJobSuspended()) return;
        
        // create a new JobRequest, while recovering if necessary
        JobRequest jobRequest = createJobRequest(workflowDefinitionJobConfig, agentSelector,
                matchingJobTrace);
        
        // A recovered or restarted trace that already succeeded is not rerun. Its end event is
        // sent directly for the newly registered request.
        if (matchingJobTrace != null && matchingJobTrace.getStatus() != null &&
                matchingJobTrace.getStatus().isSuccess()) {
            // Don't run a recovered or restarted job trace
            // that has already succeeded
            EventService.getInstance().sendEvent(new JobEndedEvent(new Job(jobRequest)));
        } else {
            // Submit the JobRequest to the JobService.
            JobService.getInstance().run(jobRequest);
        }
        
        uow.commit();
    }
    
    
    /**
     * @brief handle iterative jobs
     */
    private void runIterativeJob(WorkflowDefinitionJobConfig workflowDefinitionJobConfig, LookupContext context)
            throws PersistenceException, RequiredAgentOfflineException, JobException {
        // The state must exist before addIteration, which reads it to hand out the next iteration
        // number.
        createJobState(workflowDefinitionJobConfig);
        
        int iteration = addIteration(workflowDefinitionJobConfig);
        if (log.isDebugEnabled()) {
            log.debug("Added iteration " + iteration + " of job "
                    + workflowDefinitionJobConfig.getName());
        }
        
        // The new iteration is started first; only then may more parallel iterations be started.
        runJobIteration(workflowDefinitionJobConfig, context, iteration);
        runIterativeJobInParallelIfNeeded(workflowDefinitionJobConfig, iteration);
    }

    
    /**
     * Runs one iteration of a job. The iteration's properties are bound into the lookup context
     * before the filter and selector are built, so both can resolve them. Trace lookup, request
     * creation and submission then follow the single-job path.
     */
    private void runJobIteration(WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            LookupContext context, int iteration)
            throws PersistenceException, RequiredAgentOfflineException, JobException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        // Determine which properties we are going to bind.
        JobIterationPlan iterationPlan = workflowDefinitionJobConfig.getJobIterationPlan();
        Properties iterationProps = iterationPlan.getPropertiesForIteration(iteration);
        Enumeration<?> propNameEnum = iterationProps.propertyNames();
        while (propNameEnum.hasMoreElements()) {
            String propName = (String) propNameEnum.nextElement();
            String propValue = iterationProps.getProperty(propName);
            context.setValue(propName, propValue);
        }
        
        // While recovering or restarting, each iteration resumes its own stored trace, matched by
        // iteration number.
        JobTrace matchingJobTrace = findExistingJobTrace(workflowDefinitionJobConfig, iteration);
        
        AgentFilter filter = getAgentFilter(workflowDefinitionJobConfig, iteration);
        AgentSelector agentSelector = getAgentSelectorForJob(workflowDefinitionJobConfig, filter,
                iterationPlan, iteration, matchingJobTrace);
        
        // For a plan whose iteration count is -1 (set at run time), the first iteration calls the
        // selector's agent selection right away. If that throws, the count is fixed at 1 and the
        // workflow continues.
        if (iteration == 1 && getJobState(workflowDefinitionJobConfig).getExpectedIterationCount() == -1) {
            try {
                agentSelector.getSelectedAgents();
            }
            catch (Exception e) {
                log.error("Agent filter for dynamic iteration of -1 had a error: " + e.toString() + "  Setting expected iterations to 1.");
                // This is not exaclty a dynamic iteration count.
                getJobState(workflowDefinitionJobConfig).setDynamicIterationCount(1);
            }
        }
        
        // Checked after the eager agent selection, so an error there still fixes the count before
        // the early return.
        if (hadJobAborted() || hadJobSuspended()) return;
        
        // create a new JobRequest, while recovering if necessary
        JobRequest jobRequest = createJobRequest(workflowDefinitionJobConfig, agentSelector,
                iteration, iterationProps, matchingJobTrace);

        // As in runSingleJob, an iteration whose stored trace already succeeded only has its end
        // event sent.
        if (matchingJobTrace != null && matchingJobTrace.getStatus() != null &&
                matchingJobTrace.getStatus().isSuccess()) {
            // Don't run a recovered or restarted job trace
            // that has already succeeded
            EventService.getInstance().sendEvent(new JobEndedEvent(new Job(jobRequest)));
        } else {
            // Submit the JobRequest to the JobService.
            JobService.getInstance().run(jobRequest);
        }

        uow.commit();
    }
    
    
    /**
     * Starts another iteration at once, from runJob, when the plan is parallel and the graph is
     * neither aborted nor suspended. The upper bound is the agent count recorded for the job when
     * the iteration count is -1, and the expected count otherwise.
     */
    private void runIterativeJobInParallelIfNeeded(WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            int iteration) throws PersistenceException, RequiredAgentOfflineException, JobException {
        JobIterationPlan iterationPlan = workflowDefinitionJobConfig.getJobIterationPlan();
        
        if (!hadJobAborted() && !hadJobSuspended() && iterationPlan.isParallelIteration()) {
            int currentParallelSize = incrementCurrentIterationsRunningInParallel(workflowDefinitionJobConfig);
            if ( getJobState(workflowDefinitionJobConfig).getExpectedIterationCount() == -1 ) {
                // A maximum of -1 means no parallel limit. With expected count 4 and maximum 2,
                // the chain stops once the returned running count reaches 2, and later iterations
                // wait for end events.
                if ( ( iterationPlan.getMaxParallelJobs() == -1 ||
                        currentParallelSize < iterationPlan.getMaxParallelJobs() ) &&
                        iteration < getIterationAgentCount(workflowDefinitionJobConfig)) {
                    // runJob leads back into runIterativeJob, so parallel iterations are started
                    // one after another through this call chain until a bound is hit.
                    runJob(workflowDefinitionJobConfig);
                }
            } else {
                if ( ( iterationPlan.getMaxParallelJobs() == -1 ||
                        currentParallelSize < iterationPlan.getMaxParallelJobs() ) &&
                        iteration < getJobState(workflowDefinitionJobConfig).getExpectedIterationCount()) {
                    runJob(workflowDefinitionJobConfig);
                }
            }
        }
    }

    
    /**
     * Entry point for starting one job, whether it is a source, a child, a next iteration or a
     * rescheduled retry. It binds the logging and lookup contexts, then takes the iterative or
     * single path. Any failure marks the graph failed and is rethrown as a JobException.
     */
    protected synchronized void runJob(WorkflowDefinitionJobConfig workflowDefinitionJobConfig)
            throws JobException {
        LoggingContext logContext = LoggingContext.open(getWorkflowCase());
        
        // we need to set this up to be outside the scope of the inner try/catch so that in 
        // the catch if we have a rescheduleable job, we can pass it off to the rescheduler
        int iteration = -1; // default to no iteration.
        
        LookupContext context = new LookupContext(this.getWorkflowCase(), workflowDefinitionJobConfig);
        LookupContext.bind(context);
        boolean successful = false;
        try {
            try {
                JobIterationPlan iterationPlan = workflowDefinitionJobConfig.getJobIterationPlan();
                if (iterationPlan != null) {
                    runIterativeJob(workflowDefinitionJobConfig, context);
                }
                else {
                    runSingleJob(workflowDefinitionJobConfig);
                }
            }
            catch (RequiredAgentOfflineException e) {
                // An offline required agent fails the job unless the parameters allow
                // rescheduling. In that case the job is retried later and this attempt counts as
                // successful.
                if ((getWorkflowParams() == null) || !getWorkflowParams().isReschedulable()) {
                    throw e;
                }
                
                // iteration is never reassigned in this method, so it is always -1 here, and the
                // scheduled event name carries no iteration.
                rescheduleJob(workflowDefinitionJobConfig, iteration);
            }
            successful = true;
        }
        catch (Exception e) {
            String message = "Workflow failed processing job '"+workflowDefinitionJobConfig.getName()+"' due to an error: "+e.getMessage();
            log.error(message);
            // Ensures a failed trace and an end event exist even when the job never got a request.
            handleJobInitializationFailure(workflowDefinitionJobConfig);
            throw new JobException(message, e);
        }
        finally {
            // if something went wrong, we are failed, Jim,
            // no matter what else we might have done..
            if (!successful) {
                // Also covers errors that are not Exceptions and pass through without being
                // caught, so any unsuccessful start leaves the graph failed.
                setFailed(true);
            }
            
            LookupContext.unbind();
            logContext.close();
        }
    }

    
    /**
     * Records a start-up failure for a job that never got a request. It creates a request with no
     * selector or trace, marks its trace FAILED with equal start and end dates, commits, and sends
     * an end event, so the failure moves through handleJobEndedEvent like a normal end. When the
     * job has no state at all, addJobRequest throws inside createJobRequest, and that error is
     * only logged.
     */
    private void handleJobInitializationFailure(WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        JobGraphJobState state = getJobState(workflowDefinitionJobConfig);
        
        if (state == null || !state.hasRequests()) {
            try {
                Date date = new Date();
                
                // this absurdity is so we create a job
                // object so we can send out an event
                JobRequest jobRequest = createJobRequest(workflowDefinitionJobConfig, null, null);
                Job job = new Job(jobRequest);
                JobTrace jobTrace = job.getJobTrace();
                jobTrace.setStatus(JobStatusEnum.FAILED);
                jobTrace.setStartDate(date);
                jobTrace.setEndDate(date);
                UnitOfWork.getCurrent().commit();
                
                EventService.getInstance().sendEvent(new JobEndedEvent(job));
            }
            catch (Exception e) {
                log.error("Error handling job failure prior to job creation: " + e.getMessage(), e);
            }
        }
    }
    
    
    /**
     * Reports the failed flag, which runJob's finally block and handleJobStatus set.
     */
    public boolean hadJobFailed() {
        return isFailed();
    }


    public boolean hadJobAborted() {
        return isAborted();
    }
    
    
    public boolean hadJobSuspended() {
        return isSuspended();
    }

    public boolean hadJobWarned() {
        return isWarned();
    }
    
    public boolean hadJobSuccess() {
        return isHadJobSuccess();
    }
    

    /**
     * Sets the flag before asking JobService to suspend the running requests, so jobs started
     * during or after this call stop before creating a request. The set's own lock is held while
     * iterating, as its synchronized wrapper requires.
     */
    public void suspend() {
        setSuspended(true);
        JobService jobService = JobService.getInstance();

        log.info("Pausing Jobs for Workflow");
        
        synchronized(getRunningJobSet()) {
            for (JobRequest jobRequest : getRunningJobSet()) {
                log.info("Pausing Job Request " + jobRequest);
    
                jobService.suspend(jobRequest);
            }
        }
    }
    
    
    /**
     * Same pattern as suspend: the flag blocks new requests, and every request running right now
     * is passed to JobService.abort under the set's lock.
     */
    public void abort() {
        setAborted(true);
        JobService jobService = JobService.getInstance();
        
        log.info("Aborting Jobs for Workflow");
        
        synchronized(getRunningJobSet()) {
            for (JobRequest jobRequest : getRunningJobSet()) {
                log.info("Aborting Job Request " + jobRequest);
    
                jobService.abort(jobRequest);
            }
        }
    }
    
    
    /**
     * Only requests running at the time are reprioritized. The priority is not kept on the graph,
     * so requests created later do not get it.
     */
    public void prioritize(WorkflowPriorityEnum priority) {
        log.info("Prioritizing Jobs for Workflow to " + priority.getName());
        JobService jobService = JobService.getInstance();
        
        synchronized(getRunningJobSet()) {
            for (JobRequest jobRequest : getRunningJobSet()) {
                log.info("Prioritizing Job Request " + jobRequest + " to " + priority.getName());
    
               jobService.prioritize(jobRequest, priority);
            }
        }
    }

    
    protected WorkflowCase getWorkflowCase() {
        return this.workflowCase;
    }


    protected void setWorkflowCase(WorkflowCase workflowCase) {
        this.workflowCase = workflowCase;
    }


    /**
     * @return the workflowParams
     */
    protected WorkflowExecutionParameters getWorkflowParams() {
        return workflowParams;
    }


    /**
     * @param workflowParams the workflowParams to set
     */
    protected void setWorkflowParams(WorkflowExecutionParameters workflowParams) {
        this.workflowParams = workflowParams;
    }

    protected Workflow getWorkflow() {
        return getWorkflowCase().getWorkflow();
    }
    
    protected WorkflowDefinition getWorkflowDef() {
        return getWorkflow().getWorkflowDefinition();
    }
    
    protected BuildLife getBuildLife() {
        return getWorkflowCase().getBuildLife();
    }

    protected BuildProfile getProfile() {
        return getWorkflow().getBuildProfile();
    }
    
    protected ServerGroup getEnvironment() {
        return getWorkflowCase().getServerGroup();
    }
    
    /**
     * A case without a build life never counts as preflight.
     */
    protected boolean isPreflight() {
        BuildLife buildLife = getBuildLife();
        return (buildLife == null) ? false : buildLife.isPreflight();
    }


    protected Set<JobRequest> getRunningJobSet() {
        return this.runningJobSet;
    }


    protected boolean isFailed() {
        return this.failed;
    }


    protected void setFailed(boolean failed) {
        this.failed = failed;
    }


    protected boolean isAborted() {
        return this.aborted;
    }


    protected void setAborted(boolean aborted) {
        this.aborted = aborted;
    }


    protected boolean isSuspended() {
        return this.suspended;
    }


    protected void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    protected boolean isWarned() {
        return this.warned;
    }
    
    protected void setWarned(boolean warned) {
        this.warned = warned;
    }

    protected boolean isHadJobSuccess() {
        return this.hadJobSuccess;
    }
    
    protected void setHadJobSuccess(boolean hadJobSuccess) {
        this.hadJobSuccess = hadJobSuccess;
    }

    protected Long getFailedJobId() {
        return failedJobId;
    }

    protected void setFailedJobId(Long failedJobId) {
        this.failedJobId = failedJobId;
    }

    /**
     * Expects the job's state to exist already, which it does once the job has run through
     * createJobState.
     */
    protected synchronized void setDynamicIterationCount(WorkflowDefinitionJobConfig jobConfig, int iterations) {
        JobGraphJobState state = getJobState(jobConfig);
        state.setDynamicIterationCount(iterations);
    }
    
    protected synchronized void setIterationAgent(WorkflowDefinitionJobConfig jobConfig, int iteration, Agent agent) {
        JobGraphJobState state = getJobState(jobConfig);
        state.setIterationAgent(iteration, agent);
    }
    
    /**
     * Returns the agent recorded for an iteration. It throws a JobException naming the job and
     * iteration when none was recorded, such as when a filter returned too few agents.
     */
    protected Agent getIterationAgent(WorkflowDefinitionJobConfig jobConfig, int iteration)
            throws JobException {
        JobGraphJobState state = getJobState(jobConfig);
        Agent agent = state.getIterationAgent(iteration);
        if (agent == null) {
            throw new JobException("No agent found for job " + jobConfig.getName()
                + ", iteration " + iteration + ". The agent filter did not return any "
                + "or enough agents for the iteration.");
        }
        return agent;
    }
    
    protected int getIterationAgentCount(WorkflowDefinitionJobConfig jobConfig) {
        JobGraphJobState state = getJobState(jobConfig);
        return state.getIterationAgentCount();
    }
    
    protected int getCreatedIterationCount(WorkflowDefinitionJobConfig jobConfig) {
        JobGraphJobState state = getJobState(jobConfig);
        return state.getCreatedIterationCount();
    }
    
    /**
     * Delegates to the job's state, which hands out the iteration number that runIterativeJob then
     * runs.
     */
    protected int addIteration(WorkflowDefinitionJobConfig jobConfig) {
        JobGraphJobState state = getJobState(jobConfig);
        return state.addIteration();
    }
    
    protected int getCurrentIterationsRunningInParallel(WorkflowDefinitionJobConfig jobConfig) {
        JobGraphJobState state = getJobState(jobConfig);
        return state.getCurrentIterationsRunningInParallel();
    }

    /**
     * The value returned is what runIterativeJobInParallelIfNeeded compares against the plan's
     * parallel limit.
     */
    protected int incrementCurrentIterationsRunningInParallel(WorkflowDefinitionJobConfig jobConfig) {
        JobGraphJobState state = getJobState(jobConfig);
        return state.incrementCurrentIterationsRunningInParallel();
    }
    
    protected int decrementCurrentIterationsRunningInParallel(WorkflowDefinitionJobConfig jobConfig) {
        JobGraphJobState state = getJobState(jobConfig);
        return state.decrementCurrentIterationsRunningInParallel();
    }

    
    /**
     * Schedules a single retry of runJob after the configured number of minutes. The retry runs on
     * the scheduler's thread inside a new unit of work owned by the system user, which is closed
     * whether or not the run succeeds.
     */
    protected void rescheduleJob(
            final WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            final int iteration) throws Exception {
        Calendar rescheduleCal = Calendar.getInstance();
         rescheduleCal.add(Calendar.MINUTE, getWorkflowParams().getRescheduleMinutesOffset());

        String eventName = "Workflow [" + getWorkflowCase().getId() + "], "
            + "Job [" + workflowDefinitionJobConfig.getJobConfig().getId() + "]";
        // Only a positive iteration adds a suffix; for example, "Workflow [12], Job [34],
        // Iteration 2".
        if (iteration > 0) {
            eventName += ", Iteration " + iteration;
        }
        // Schedule the Runnable to run again based on the requested offset
        Scheduler.getInstance().addOneTimeEvent(eventName,
            new Runnable() {
                public void run() {
                    try {
                        UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
                        try {
                            JobGraph.this.runJob(workflowDefinitionJobConfig);
                        }
                        finally {
                            uow.close();
                        }
                    }
                    catch (Throwable t) {
                        // A failed retry is passed to the exception service, because nothing on
                        // the scheduler's thread could otherwise catch it.
                        ExceptionService.getInstance().handleSystemException(t);
                    }
                }
            }, rescheduleCal.getTime());
    }


    protected boolean isJobRequestInRunningSet(JobRequest request) {
        return getRunningJobSet().contains(request);
    }


    /**
     * Maps the ending status onto the graph's flags; only FAILED also records the trace id.
     * Statuses not listed here, such as TIMED_OUT, set no flag, and no flag is ever cleared here.
     */
    protected void handleJobStatus(Job job) {
        if (JobStatusEnum.FAILED.equals(job.getStatus())) {
            setFailedJobId(job.getJobTrace().getId());
            setFailed(true);
        }
        else if (JobStatusEnum.ABORTED.equals(job.getStatus())) {
            setAborted(true);
        }
        else if (JobStatusEnum.SUSPENDED.equals(job.getStatus())) {
            setSuspended(true);
        }
        else if (JobStatusEnum.SUCCESS_WARN.equals(job.getStatus())) {
            setWarned(true);
        }
        else if (JobStatusEnum.SUCCESS.equals(job.getStatus())) {
            setHadJobSuccess(true);
        }
        
        log.debug("Job '" + job.getJobTrace().getName() + "' [" + job.getJobTrace().getId() + "]"
                + " Ended with Status [" + job.getStatus() + "]");
    }
    
    
    /**
     * This method defines the step to run a complete Job.
     * @param job
     */
    protected void completeJob(Job job) {
        WorkflowDefinitionJobTrace jobTrace =
            (WorkflowDefinitionJobTrace) job.getJobTrace();
        String currentJobName = jobTrace.getName();
        WorkflowDefinitionJobConfig workflowDefinitionJobConfig = jobTrace.getWorkflowDefinitionJobConfig();

        Vertex<WorkflowDefinitionJobConfig> jobVertex =
            getWorkflowDef().getVertex(workflowDefinitionJobConfig);

        for (Vertex<WorkflowDefinitionJobConfig> childElement : jobVertex.getOutgoingArcsVertexArray()) {
            WorkflowDefinitionJobConfig child = childElement.getData();
            if (log.isDebugEnabled()) {
                log.debug("Checking if child " + child.getName()
                    + " is runnable");
            }
            boolean runChild = true;
            
            for (Vertex<WorkflowDefinitionJobConfig> parentElement :
                    childElement.getIncomingArcsVertexArray()) {
                WorkflowDefinitionJobConfig parentOfChild =
                    parentElement.getData();
                // A parent that never ran has no state, so isJobComplete returns false for it and
                // keeps the child waiting.
                if (!isJobComplete(parentOfChild)) {
                    runChild = false;
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Parent " + parentOfChild.getName()
                            + " not complete");
                    }
                    break;
                }
            }
            
            if (runChild) {
                if (log.isDebugEnabled()) {
                    log.debug("All parents of children of " + currentJobName
                        + " complete");
                }
                try {
                    runJob(child);
                }
                catch (Throwable t) {
                    log.error("Error occurred triggering Job in the Job Graph", t);
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Some parents of children of " + currentJobName
                        + " not complete");
                }
            }
        }
    }
    
    
    /**
     * This method runs the next iteration of any Job that has a matching iteration count.
     * @param workflowDefinitionJobConfig
     */
    protected void runNextIterationBeforeCompletion(WorkflowDefinitionJobConfig workflowDefinitionJobConfig) {
        
        JobIterationPlan iterationPlan = workflowDefinitionJobConfig.getJobIterationPlan();

        Vertex<WorkflowDefinitionJobConfig> jobVertex =
            getWorkflowDef().getVertex(workflowDefinitionJobConfig);
        Vertex<WorkflowDefinitionJobConfig>[] childArray = jobVertex.getOutgoingArcsVertexArray();
        
        for (Vertex<WorkflowDefinitionJobConfig> element : childArray) {
            boolean runChild = true;
            
            JobIterationPlan childIterationPlan = element.getData().getJobIterationPlan();
            
            if (childIterationPlan != null && childIterationPlan.isParallelIteration()) {
                // The comparison uses the unresolved iteration strings, so two plans match only
                // when the parameter text is identical, not when the resolved counts happen to be
                // equal.
                if (StringUtils.equals(childIterationPlan.getIterations(), iterationPlan.getIterations())
                    && childIterationPlan.getMaxParallelJobs() == iterationPlan.getMaxParallelJobs()) {
                
                    for (Vertex<WorkflowDefinitionJobConfig> parent : element.getIncomingArcsVertexArray()) {
                        WorkflowDefinitionJobConfig parentJobConfig = parent.getData();
                        if (!parentJobConfig.equals(workflowDefinitionJobConfig)) {
                            if (!isJobComplete(parentJobConfig)) {
                                runChild = false;
                                break;
                            }
                        }
                    }
                    if (runChild) {
                        try {
                            runJob(element.getData());
                        }
                        catch (Throwable t) {
                            log.error("Error occurred triggering Job in the Job Graph", t);
                            // Unlike completeJob, errors here also go to the exception service as
                            // well as the log.
                            ExceptionService.getInstance().handleSystemException(t);
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Loads every trace of the case from the factory that matches its type and reports whether any
     * ended FAILED or TIMED_OUT. When loading fails the answer is true, so failure to load counts
     * as failure.
     */
    protected boolean doesWorkflowHaveFailedJob() {
        JobTrace[] jobTraceArray = null;
        try {
            if (getBuildLife() != null) {
                jobTraceArray =
                        BuildLifeJobTraceFactory.getInstance().
                                restoreAllForWorkflowCase(getWorkflowCase().getId());
            }
            else {
                jobTraceArray =
                        OperationsJobTraceFactory.getInstance().
                                restoreAllForWorkflowCase(getWorkflowCase().getId());
            }
        }
        catch (PersistenceException e) {
            log.error(e.getMessage(), e);
            // if we cant load the job traces classify as having a job failed
            return true;
        }
        
        if (jobTraceArray != null) {
            for (JobTrace jobTrace : jobTraceArray) {
                if (JobStatusEnum.FAILED.equals(jobTrace.getStatus())
                    || JobStatusEnum.TIMED_OUT.equals(jobTrace.getStatus())) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    
    /**
     * Ignores end events for requests that are not in the running set, such as those of other
     * graphs or ones already handled. For a tracked request it records the status, retires the
     * request, decides whether the job or only an iteration is finished, and starts what follows.
     * It completes the workflow once nothing is left running.
     */
    protected synchronized void handleJobEndedEvent(JobEndedEvent event) {
        Job job = event.getJob();
        JobRequest request = job.getRequest();
        if (isJobRequestInRunningSet(request)) {
            if (log.isDebugEnabled()) {
                log.debug("Job " + job.getJobTrace().getName()
                    + " ended");
            }
            
            UnitOfWork uow = null;
            boolean workflowComplete = false;
            
            try {
                synchronized(this) {
                	// don't allow JobEndedEvents to be proccessed concurrently.
                	
                	try {
	                    // A system-user unit of work is opened because the event may arrive on a
	                    // thread without one. It is closed in the outer finally block.
	                    uow = UnitOfWork.create(UserFactory.getSystemUser());
	                    
	                    handleJobStatus(job);
	                    
	                    WorkflowDefinitionJobTrace jobTrace =
	                        (WorkflowDefinitionJobTrace) job.getJobTrace();
	                    WorkflowDefinitionJobConfig workflowDefinitionJobConfig = jobTrace.getWorkflowDefinitionJobConfig();
	                    
	                    // Removes the request before any check, so the running-set size tested
	                    // later no longer includes it.
	                    completeJobRequest(request, jobTrace);
	                    
	                    boolean isJobComplete = isJobComplete(workflowDefinitionJobConfig);
	                    boolean isNotWaitingForCompletion = false;
	                    // While aborted or suspended the iteration checker is skipped and the
	                    // state's own completion answer is used. Children started from there
	                    // return before creating a request because of the flags.
	                    if (!hadJobAborted() && !hadJobSuspended()) {
	                        // Run next iteration if there are iterations slots left
	                        // but wait for completion if there is a parallel
	                        // iteration that is run async and still has
	                        // jobs running in parallel
	                        JobIterationPlan iterationPlan =
	                            workflowDefinitionJobConfig.getJobIterationPlan();
	                        if (iterationPlan != null) {
	                            JobGraphIterationCompletionChecker checker =
	                                new JobGraphIterationCompletionChecker(this);
	                            // For iterative jobs the checker decides whether all iterations
	                            // are done, which overrides the state's answer, and whether the
	                            // next parallel iteration may go ahead without waiting.
	                            checker.checkForCompletion(jobTrace);
	
	                            isJobComplete = checker.isJobComplete();
	     
	                            if (log.isDebugEnabled()) {
	                                if (isJobComplete) {
	                                    log.debug("Job iteration complete with " + job.getJobTrace().getName());
	                                } else {
	                                    log.debug("Job iteration not complete with " + job.getJobTrace().getName());
	                                } 
	                            }
	
	                            isNotWaitingForCompletion = checker.isNotWaitingForCompletion();
	                        }
	                    }

	                    if (isJobComplete) {
	                        if (log.isDebugEnabled()) {
	                            log.debug("Completing job " + job.getJobTrace().getName());
	                        }
	                        
	                        completeJob(job);
	                    } else if (isNotWaitingForCompletion) {
	                        if (log.isDebugEnabled()) {
	                            log.debug("Running next iteration of job " + job.getJobTrace().getName());
	                        }

	                        runNextIterationBeforeCompletion(workflowDefinitionJobConfig);
	                    }
	
	                    uow.commit();
                	}
                	catch (RuntimeException e) {
                        ExceptionLogHelper.logError(log, e);
                        // Runtime errors are logged and rethrown, while checked exceptions are
                        // only logged. Either way the commit is skipped, and the finally blocks
                        // still test for completion and close the unit of work.
                        throw e;
                    }
                    catch (Exception e) {
                        ExceptionLogHelper.logError(log, e);
                    }
                	finally {
	                    // Requests started above for children or the next iteration are already in
	                    // the set, so it is empty only when nothing else is running.
	                    if (getRunningJobSet().size() == 0) {
	                        // there are no running jobs
	                        workflowComplete = true;
	                    }
                	}
                }
            }
            finally {
                try {
                    if (workflowComplete) {
                        // completeWorkflow runs after leaving the inner block, and the unit of
                        // work is closed even if completeWorkflow throws.
                        WorkflowService.getInstance().completeWorkflow(getWorkflowCase());
                    }
                }
                finally {
	                if (uow != null) {
	                    uow.close();
	                }
                }
            }
        }
    }
    
    
    protected JobGraphJobState getJobState(WorkflowDefinitionJobConfig jobConfig) {
        // Returns null for a job that has not been run in this graph.
        return jobStateMap.get(jobConfig);
    }
    
    
    /**
     * Creates the job's state on first use and returns the existing one afterwards. Non-iterative
     * jobs expect one trace. Iterative jobs resolve the plan's iteration parameter, which must be
     * an integer of at least 1 or exactly -1, the latter meaning a count set at run time. For
     * example, "3" gives 3, "-1" is dynamic, and "0" or text that is not a number throws
     * IllegalStateException.
     */
    private JobGraphJobState createJobState(WorkflowDefinitionJobConfig jobConfig) {
        JobGraphJobState state = getJobState(jobConfig);
        if (state == null) {
            // expectedTraceCount is -1 if dynamic number of iterations
            
            int expectedTraceCount = 1;
            JobIterationPlan iterationPlan = jobConfig.getJobIterationPlan();
            if (iterationPlan != null) {
                String resolvedIterations;
                try {
                    resolvedIterations =
                            ParameterResolver.resolve(iterationPlan.getIterations());
                }
                catch (RuntimeException e) {
                    throw new IllegalStateException("Parameterized value (\""
                            + iterationPlan.getIterations() + "\") could not be resolved", e);
                }
                int planTraceCount;
                try {
                    planTraceCount = Integer.valueOf(resolvedIterations);
                }
                catch (NumberFormatException e) {
                    throw new IllegalStateException("Number of iterations (\""
                            + iterationPlan.getIterations() + "\") resolved "
                            + "to an unacceptable value (\"" + resolvedIterations + "\")", e);
                }
                if (planTraceCount < 1 && planTraceCount != -1) {
                    throw new IllegalStateException("Number of iterations resolved to less than 1, and was "
                                                    + "not equal to -1");
                }
                expectedTraceCount = planTraceCount;
            }
            Vertex<WorkflowDefinitionJobConfig> vertex = getWorkflowDef().getVertex(jobConfig);
            
            state = new JobGraphJobState(jobConfig, vertex, expectedTraceCount);
            jobStateMap.put(jobConfig, state);
        }
        
        return state;
    }
    
    
    private synchronized void clearCompletedJobTraces(WorkflowDefinitionJobConfig jobConfig) {
        JobGraphJobState state = getJobState(jobConfig);
        if (state != null) {
            // Does nothing for a job that never ran.
            state.clearCompletedJobTraces();
        }
    }
    
    
    private synchronized boolean hasJobRequests(WorkflowDefinitionJobConfig jobConfig) {
        boolean result = false;
        JobGraphJobState state = getJobState(jobConfig);
        if (state != null) {
            // Returns false when there is no state, so a job that never started never blocks
            // isJobRestartable.
            result = state.hasRequests();
        }
        
        return result;
    }

    
    private synchronized boolean isJobComplete(WorkflowDefinitionJobConfig jobConfig) {
        boolean result = false;
        JobGraphJobState state = getJobState(jobConfig);
        if (state != null) {
            // A job with no state is reported as not complete.
            result = state.isComplete();
        }
        
        if (log.isDebugEnabled()) {
            String name = jobConfig.getName();
            if (result) {
                log.debug("Job " + name + " is complete");
            }
            else {
                log.debug("Job " + name + " is not complete");
            }
        }
        
        return result;
    }
    
    
    private synchronized void completeJobRequest(JobRequest request, WorkflowDefinitionJobTrace jobTrace) {
        // The request is removed from the running set before the state is checked, so it is gone
        // from that set even when the exception below is thrown.
        getRunningJobSet().remove(request);
        
        WorkflowDefinitionJobConfig jobConfig = jobTrace.getWorkflowDefinitionJobConfig();
        JobGraphJobState state = getJobState(jobConfig);
        if (state == null) {
            throw new IllegalStateException("State not found for complete job: " + jobConfig);
        }
        
        // The state records the finished request and its trace. Its completed traces later feed
        // the parent-agent lookups in getCompletedJobTraces.
        state.completeRequest(request, jobTrace);
    }
    
    
    /**
     * The state must already exist, which runSingleJob and runIterativeJob ensure by calling
     * createJobState first. The request is added to both the state and the running set.
     */
    private synchronized void addJobRequest(
            WorkflowDefinitionJobConfig jobConfig, JobRequest jobRequest) {
        JobGraphJobState state = getJobState(jobConfig);
        if (state == null) {
            throw new IllegalStateException("State not found for new job: " + jobConfig);
        }
        state.addRequest(jobRequest);
        
        getRunningJobSet().add(jobRequest);
    }
    
    
    private synchronized List<WorkflowDefinitionJobTrace> getCompletedJobTraces(
            WorkflowDefinitionJobConfig jobConfig) {
        // Copies into a new list, so callers iterate outside the lock. The list is empty when the
        // job has no state.
        List<WorkflowDefinitionJobTrace> list = new ArrayList<WorkflowDefinitionJobTrace>();
        JobGraphJobState state = getJobState(jobConfig);
        if (state != null) {
            list.addAll(state.getCompletedJobTraces());
        }
        
        return list;
    }

}
