/*
 * Chooses the one agent for a single iteration of a job whose iteration plan runs each iteration
 * on a different agent. The JobGraph is the shared state. The instance for iteration 1 runs the
 * agent filter, checks which agents are online, records an agent against each iteration number in
 * the JobGraph and sets the job's iteration count there. Every instance, including iteration 1,
 * then reads its own iteration's agent back from the JobGraph. Instances for later iterations do
 * no selection of their own, so they find an agent only after iteration 1 has been initialized and
 * get an empty array before that. All filter and lookup work runs with this selector's
 * LookupContext bound, and the thread's previous context is restored afterward.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.AgentFilterResults;
import com.torrotix.anthill3.domain.agentfilter.any.AgentFilterImplAny;
import com.torrotix.anthill3.domain.agentfilter.fixed.AgentFilterImplFixed;
import com.torrotix.anthill3.domain.agentfilter.scripted.AgentFilterImplScripted;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.workflow.JobIterationPlan;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FilteredIterationUniqueAgentSelector
implements AgentSelector {

    /**
     * Constructor
     * @param jobGraph
     * @param jobConfig
     * @param endpoints
     * @param iteration
     */
    public FilteredIterationUniqueAgentSelector(JobGraph jobGraph, 
                                        WorkflowDefinitionJobConfig jobConfig, 
                                        ServiceEndpoint[] endpoints, 
                                        int iteration, 
                                        AgentFilter filter, 
                                        Map<String, Object> filterContext,
                                        LookupContext context) {
        // The iteration number is 1-based: iteration 1 does the assignment, and agents are stored
        // under e + 1.
        this.jobGraph = jobGraph;
        this.jobConfig = jobConfig;
        this.endpoints = endpoints;
        this.iteration  = iteration;
        this.filter  = filter;
        this.filterContext = filterContext;
        this.context = context;
    }
    
    /**
     * Does its work once per instance, repeating it only after an unexpected failure. Later
     * calls only rethrow a stored failure.
     */
    protected void init() 
            throws RequiredAgentOfflineException {
        
        if (initialized == false) {
            JobIterationPlan plan = jobConfig.getJobIterationPlan();
            // This plan check runs before initialized is set, so a plan not on unique agents
            // throws an unchecked exception on every call instead of being remembered.
            if (plan.isRunningOnUniqueAgents() == false) {
                throw new RuntimeException("Only job iterations set to run on unique agent can use this agent filter.");
            }
            
            // Set only when the work completes or fails with RequiredAgentOfflineException, which
            // is remembered. Any other failure leaves it unset, so later calls repeat the work.
            LookupContext priorContext = LookupContext.getCurrent();
            // Bound before the filter runs so the filter sees this selector's context as current;
            // the finally block below restores the prior one.
            LookupContext.bind(context);
            try {
                AgentManager agentManager = AgentManager.getInstance();
                
                // Obtain list of endpoints from the agent filter
                ServiceEndpoint[] endpointArray = null;
                // Instances for other iterations skip straight to marking themselves initialized
                // and rely on iteration 1 to have filled the JobGraph.
                if (iteration == 1) {
                    // if this is the first iteration then lookup the endpoints 
                    try {
                        AgentFilterResults filterResults = filter.filter(endpoints, filterContext);
                        endpointArray = filterResults.getEndpoints();
                    }
                    catch (Exception e) {
                        // Any filter failure, checked or not, becomes
                        // RequiredAgentOfflineException, which the outer catch then remembers for
                        // later calls.
                        throw new RequiredAgentOfflineException(e);
                    }

                    // A null or empty filter result fails before any online check or JobGraph
                    // change.
                    if ((endpointArray == null) || (endpointArray.length == 0)) {
                        throw new RequiredAgentOfflineException(
                                "Agent filter for iterated job '" + jobConfig.getName()
                                        + "' did not return agents.");
                    }
   
                    // Get the agents that are online
                    List<ServiceEndpoint> onlineEndpointList = new ArrayList<ServiceEndpoint>();
                    for (ServiceEndpoint element : endpointArray) {
                        AgentStatus status = agentManager.getAgentStatus(element);
                        
                        // A null status counts as offline.
                        if (status != null && status.isOnline()) {
                            onlineEndpointList.add(element);
                        }
                    }
                   
                    // A value of -1 means the iteration count was left to the filter, with one
                    // iteration per agent it returns. Any other value is a fixed count to fill
                    // from online agents.
                    int totalIterations = jobGraph.getJobState(jobConfig).getExpectedIterationCount();

                    if (totalIterations == -1) {
                        // job was iterated as many times as the filter returned
                        // agents
                        
                        // check for agents that were offline
                        if (onlineEndpointList.size() < endpointArray.length) {
                            // The offline endpoints are the filter result minus the online list.
                            // Example: the filter returns A, B and C, and B is offline, so the
                            // message names only B.
                            List<ServiceEndpoint> offlineList = new ArrayList<ServiceEndpoint>();
                            Collections.addAll(offlineList, endpointArray);
                            offlineList.removeAll(onlineEndpointList);

                            StringBuffer message = new StringBuffer(
                                    "Not enough agents were online for "
                                            + jobConfig.getName()
                                            + ". Job was set to iterate on all agents returned by the filter.\n");
                            for (ServiceEndpoint offlineEndpoint : offlineList) {
                                // Restoring agents only to name them in the message can itself
                                // fail with PersistenceException. That failure escapes as an
                                // unchecked exception and is not remembered.
                                Agent offlineAgent = AgentFactory.getInstance()
                                        .restoreByEndpoint(offlineEndpoint);
                                message.append("  agent " + offlineAgent.getName()
                                        + " was offline\n");
                            }

                            throw new RequiredAgentOfflineException(message.toString());
                        }
                        
                        // use all agents returned by the filter
                        for (int e = 0; e < endpointArray.length; e++) {
                            // Every filtered agent is assigned in filter order: endpoint 0 to
                            // iteration 1, endpoint 1 to iteration 2, and so on. All of them are
                            // known to be online at this point.
                            Agent agent = AgentFactory.getInstance().restoreByEndpoint(endpointArray[e]);
                            jobGraph.setIterationAgent(jobConfig, e + 1, agent);
                        }
                        
                        // set the new count. Should be the same as
                        // endpointArray.length
                        totalIterations = endpointArray.length;
                        // The count is written to the job state here and then again to the
                        // JobGraph after the branches.
                        jobGraph.getJobState(jobConfig).setDynamicIterationCount(totalIterations);
                        
                        if (totalIterations == 0)
                        {
                            throw new RequiredAgentOfflineException(
                                    "Not enough agents were online for "
                                            + jobConfig.getName()
                                            + ". No agents found by agent filter.");
                        }
                    }
                    else {
                        // job was iterated a set number of times

                        endpointArray = new ServiceEndpoint[onlineEndpointList.size()];
                        // For a fixed count only online endpoints are kept; offline ones are
                        // dropped without being named.
                        onlineEndpointList.toArray(endpointArray);
                        
                        // Example: a fixed count of 3 with only 2 online agents throws here, with
                        // the filter-kind suffix appended.
                        if (endpointArray.length < totalIterations) {
                            StringBuffer message = new StringBuffer("Not enough agents were online for " + jobConfig.getName()
                                                                    + ". Job was set to iterate on " + totalIterations + " returned by the filter.\n");
                            
                            if (filter instanceof AgentFilterImplAny) {
                                message.append(" (Any Agent)");
                            }
                            else if (filter instanceof AgentFilterImplFixed) {
                                message.append(" (").append(((AgentFilterImplFixed) filter).getDetailedName()).append(")");
                            }
                            else if (filter instanceof AgentFilterImplScripted) {
                                String scriptName = null;
                                if (((AgentFilterImplScripted) filter).getAgentFilterScript() != null) {
                                    scriptName = ((AgentFilterImplScripted) filter).getAgentFilterScript().getName();
                                }
                                message.append(" (Script: " + scriptName + ")");
                            }
                            
                            throw new RequiredAgentOfflineException(message.toString());
                        }

                        // Only the first totalIterations online endpoints are used. With 5 online
                        // and 3 iterations, endpoints 0 to 2 go to iterations 1 to 3, and the
                        // other two are ignored.
                        for (int e = 0; e < totalIterations; e++) {
                            Agent agent = AgentFactory.getInstance().restoreByEndpoint(endpointArray[e]);
                            jobGraph.setIterationAgent(jobConfig, e + 1, agent);
                        }
                    }

                    // In the fixed-count branch this records the expected count. In the -1 branch
                    // it repeats the count just set on the job state.
                    jobGraph.setDynamicIterationCount(jobConfig, totalIterations);
                }
                // Reached by every iteration number once its work finishes without an exception.
                initialized = true;
            }
            catch (PersistenceException e) {
                // A persistence failure leaves initialized false, so the next call repeats the
                // whole selection.
                throw new PersistenceRuntimeException(e);
            }
            catch (RequiredAgentOfflineException e) {
                // The offline failure is remembered, so later calls fail the same way without
                // running the filter again.
                this.initException = e;
                initialized = true;
                throw e;
            }
            finally {
                // Unbinding and then rebinding the saved context leaves the thread as it was, or
                // with no context if it had none.
                LookupContext.unbind();
                if (priorContext != null) {
                    LookupContext.bind(priorContext);
                }
            }
        }
        else {
            if (initException != null) {
                // A fresh exception is built from the stored message and cause, so each call gets
                // its own instance instead of the stored one.
                throw new RequiredAgentOfflineException(initException.getMessage(), 
                        initException.getCause());
            }
        }
    }

    /**
     * @see com.torrotix.anthill3.services.jobs.AgentSelector#getSelectedAgents()
     */
    public Agent[] getSelectedAgents() 
            throws RequiredAgentOfflineException {
        Agent[] agents = null;
        
        // initialize if not already done
        init();
        
        // Read again here because init checks the plan only until it has completed.
        JobIterationPlan iterationPlan = jobConfig.getJobIterationPlan();
        
        LookupContext priorContext = LookupContext.getCurrent();
        LookupContext.bind(context);
        try {
            AgentManager agentManager = AgentManager.getInstance();
        
            ServiceEndpoint[] endpointArray = null;
            
            // init rejects plans not on unique agents only until it completes, so the else branch
            // runs only when the plan reports false after that.
            if (iterationPlan.isRunningOnUniqueAgents()) {
                // The agent stored by iteration 1's initialization, or null if none was stored for
                // this number.
                Agent iterationAgent = jobGraph.getIterationAgent(jobConfig, iteration);
                
                // create an array with just that one agent
                if (iterationAgent == null) {
                    // When no agent is recorded for this iteration, the result is an empty array
                    // rather than an exception.
                    agents = new Agent[0];
                }
                else {
                    agents = new Agent[]{iterationAgent};
                }
            }
            else {
                // This branch filters all endpoints, keeps the online ones, fails when none
                // remain, and returns every remaining agent instead of a single one.
                AgentFilterResults filterResults = filter.filter(endpoints, filterContext);
                endpointArray = filterResults.getEndpoints();
                
                List<ServiceEndpoint> onlineEndpointList = new ArrayList<ServiceEndpoint>();
                for (ServiceEndpoint element : endpointArray) {
                    AgentStatus status = agentManager.getAgentStatus(element);
                    
                    if (status != null && status.isOnline()) {
                        onlineEndpointList.add(element);
                    }
                }
                endpointArray = new ServiceEndpoint[onlineEndpointList.size()];
                onlineEndpointList.toArray(endpointArray);
                
                // Example: the filter returns two endpoints and both are offline. The message
                // becomes "Not enough agents were online for" plus the job name and the
                // filter-kind suffix.
                if (endpointArray.length == 0) {
                    StringBuffer message = new StringBuffer("Not enough agents were online for " + jobConfig.getName());
                    
                    if (filter instanceof AgentFilterImplAny) {
                        message.append(" (Any Agent)");
                    }
                    else if (filter instanceof AgentFilterImplFixed) {
                        message.append(" (").append(((AgentFilterImplFixed) filter).getDetailedName()).append(")");
                    }
                    else if (filter instanceof AgentFilterImplScripted) {
                        String scriptName = null;
                        if (((AgentFilterImplScripted) filter).getAgentFilterScript() != null) {
                            scriptName = ((AgentFilterImplScripted) filter).getAgentFilterScript().getName();
                        }
                        message.append(" (Script: " + scriptName + ")");
                    }
                    
                    throw new RequiredAgentOfflineException(message.toString());
                }
                
                agents = new Agent[endpointArray.length];
                for (int e = 0; e < endpointArray.length; e++) {
                    agents[e] = AgentFactory.getInstance().restoreByEndpoint(endpointArray[e]);
                }
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        catch (JobException je) {
            // A JobException from the JobGraph lookup is reported as an offline failure and kept
            // as its cause.
            throw new RequiredAgentOfflineException(je.getMessage(), je);
        }
        finally {
            LookupContext.unbind();
            if (priorContext != null) {
                LookupContext.bind(priorContext);
            }
        }
        
        return agents;
    }

    public LookupContext getContext() {
        return context;
    }

    /**
     * Shared by the instances for all iterations of the job. Iteration 1 writes agent assignments
     * and counts here, and every instance reads from it.
     */
    private final JobGraph jobGraph;
    
    private final WorkflowDefinitionJobConfig jobConfig;
    
    /**
     * Passed to the filter as given, without sorting.
     */
    private final ServiceEndpoint[] endpoints;
    
    private final int iteration;
    
    private final AgentFilter filter;
    
    private final LookupContext context;
    
    private Map<String, Object> filterContext;

    /** was the job iteration array set? */
    private boolean initialized = false;
    
    /** any exception that occured in init */
    private RequiredAgentOfflineException initException;
}
