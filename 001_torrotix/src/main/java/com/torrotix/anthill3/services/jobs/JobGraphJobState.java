package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.commons.dag.Vertex;
import com.torrotix.commons.util.Check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Container for the state of jobs running in a job graph. This is an internal
 * class to JobGraph and not intended to be used directly.
 */
class JobGraphJobState {
    private static final Logger log = Logger.getLogger(JobGraphJobState.class);

    /**
     * Completed traces are held as handles and resolved when read. Traces that no longer resolve
     * are left out.
     */
    private final List<Handle> completedTraceHandleList = new ArrayList<Handle>();
    private final Set<JobRequest> jobRequestSet = new HashSet<JobRequest>();
    // maps the iteration number of a job to the agent that was assigned to run it  
    private final Map<Integer, Agent> iteration2agentMap = new HashMap<Integer, Agent>();
    // the number of jobs in this iteration currently running  
    private int currentParallelSize = 0; 

    private int iterationCount = 0;
    private int expectedTraceCount;

    /**
     * jobConfig and vertex are not kept; only the expected trace count is.
     */
    JobGraphJobState(WorkflowDefinitionJobConfig jobConfig, Vertex<WorkflowDefinitionJobConfig> vertex,
                     int expectedTraceCount) {
        this.expectedTraceCount = expectedTraceCount;
    }

    /**
     * @return a copy of the list of completed traces.
     */
    List<WorkflowDefinitionJobTrace> getCompletedJobTraces() {
        // Builds a new list on every call, so changing it does not affect this state.
        List<WorkflowDefinitionJobTrace> traceList = new LinkedList<WorkflowDefinitionJobTrace>();
        List<Handle> handles = Collections.unmodifiableList(completedTraceHandleList);
        for (Handle handle : handles) {
            WorkflowDefinitionJobTrace jobTrace = (WorkflowDefinitionJobTrace) handle.dereference();
            if (jobTrace != null) {
                traceList.add(jobTrace);
            }
        }
        return traceList;
    }

    /**
     * Fresh start, so forget any previously recorded completed traces.
     */
    void clearCompletedJobTraces() {
        completedTraceHandleList.clear();
    }

    boolean hasRequests() {
        return !jobRequestSet.isEmpty();
    }

    /**
     * @return true if the expected number of traces matches what we got so far, else false.
     */
    boolean isComplete() {
        if (log.isDebugEnabled()) {
            log.debug("isComplete: " + expectedTraceCount + "==" +
                    completedTraceHandleList.size());
        }
        // Completion is decided by count alone. Each completeRequest call adds one entry, even for
        // a repeated trace.
        return expectedTraceCount == completedTraceHandleList.size();
    }

    /**
     * for dynamic builds, set the iterations to be the number of agents which match
     * 
     * @param expectedTraceCount
     */
    void setDynamicIterationCount(int expectedTraceCount) {
        if (log.isDebugEnabled()) {
            log.debug("Setting dynamic iterations to " + expectedTraceCount);
        }
        // Replaces the same value that getExpectedIterationCount returns. The completion checker
        // treats -1 as dynamic.
        this.expectedTraceCount = expectedTraceCount;
    }

    
    int getExpectedIterationCount() {
        return expectedTraceCount;
    }

    /**
     * @param request The request to add.
     */
    void addRequest(JobRequest request) {
        jobRequestSet.add(request);
    }

    /**
     * @param request The request that completed.
     * @param jobTrace created from the request.
     */
    void completeRequest(JobRequest request, WorkflowDefinitionJobTrace jobTrace) {
        Check.nonNull(request, "job request");
        Check.nonNull(jobTrace, "job trace");
        // Removing a request that is not in the set does nothing, but the trace is still recorded.
        jobRequestSet.remove(request);
        completedTraceHandleList.add(Handle.valueOf(jobTrace));
    }

    void setIterationAgent(int iteration, Agent agent) {
        // Setting an iteration again replaces its agent, so the agent count is the number of
        // distinct iterations.
        iteration2agentMap.put(iteration, agent);
    }
    
    Agent getIterationAgent(int iteration) {
        return iteration2agentMap.get(iteration);
    }
    
    int getIterationAgentCount() {
        return iteration2agentMap.size();
    }

    
    int getCreatedIterationCount() {
        return iterationCount;
    }

    
    int addIteration() {
        // Returns the new count, so the first iteration is 1.
        return ++iterationCount;
    }

    
    int getCurrentIterationsRunningInParallel() {
        return currentParallelSize;
    }

    
    int incrementCurrentIterationsRunningInParallel() {
        return ++currentParallelSize;
    }

        
    int decrementCurrentIterationsRunningInParallel() {
        // Has no lower bound; extra decrements make the count negative.
        return --currentParallelSize;
    }

}
