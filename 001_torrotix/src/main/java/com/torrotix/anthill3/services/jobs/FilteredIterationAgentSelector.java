/*
 * Chooses the service endpoints for one iteration of a job and turns them into agents. When the
 * job's iteration plan runs on unique agents, init on iteration 1 filters the candidate endpoints,
 * keeps the online ones and records one endpoint per iteration number in the shared JobGraph.
 * getSelectedAgents then reads back the endpoint recorded for its own iteration; otherwise it
 * filters and checks online status itself on each call. So in unique-agent mode, init for
 * iteration 1 must run before any iteration asks for its agents. Both methods run with this
 * selector's LookupContext bound and rebind the caller's context afterwards.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.any.AgentFilterImplAny;
import com.torrotix.anthill3.domain.agentfilter.fixed.AgentFilterImplFixed;
import com.torrotix.anthill3.domain.agentfilter.scripted.AgentFilterImplScripted;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.workflow.JobIterationPlan;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.commons.util.CollectionUtil;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Selects and returns agents to run an iteration of a job, filtering based upon agent filter selection.
 */
public class FilteredIterationAgentSelector implements AgentSelector {
    /**
     * Shared graph that supplies the iteration plan and stores the endpoint chosen for each
     * iteration number, so selectors for different iterations see the same assignments.
     */
    private final JobGraph jobGraph;
    private final JobConfig jobConfig;
    /**
     * Candidate endpoints handed to the filter; the filter's result may be a subset of them.
     */
    private final ServiceEndpoint[] endpoints;
    /**
     * One-based iteration number: 1 triggers the unique-agent assignment, and stored endpoints are
     * keyed e + 1.
     */
    private final int iteration;
    private final AgentFilter filter; 
    private final LookupContext context;
    private boolean isUniqueAgentsDetermined = false;
    /**
     * Extra values passed to the filter on every filter call.
     */
    private Map<String, Object> filterContext;

    public FilteredIterationAgentSelector(JobGraph jobGraph, 
                                          JobConfig jobConfig, 
                                          ServiceEndpoint[] endpoints, 
                                          int iteration, 
                                          AgentFilter filter,
                                          Map<String, Object> filterContext,
                                          LookupContext context) {
        this.jobGraph = jobGraph;
        this.jobConfig = jobConfig;
        this.endpoints = endpoints;
        this.iteration = iteration;
        this.filter = filter;
        this.filterContext = filterContext;
        this.context = context;
    }

    
    /**
     * @see com.torrotix.anthill3.services.jobs.AgentSelector#init()
     */
    public void init()
            throws RequiredAgentOfflineException {
        // Save whatever context the thread had, so the finally block can put it back after this
        // selector's context is bound for the filter, status and persistence lookups.
        LookupContext priorContext = LookupContext.getCurrent();
        LookupContext.bind(this.context);
        try {
            AgentManager agentManager = AgentManager.getInstance();
            ServiceEndpoint[] endpointArray = null;
            
            JobIterationPlan iterationPlan = 
                jobGraph.getJobIterationPlanForJobConfig(this.jobConfig);
            
            // Only the first iteration of a unique-agent plan assigns endpoints, and it does so
            // for every iteration at once; later iterations and non-unique plans do nothing here.
            if (iterationPlan.isRunningOnUniqueAgents() && this.iteration == 1) {
                try {
                    endpointArray = filter.filter(this.endpoints, this.filterContext);
                }
                catch (Exception e) {
                    // Any failure inside the filter is reported as an offline-agent problem, with
                    // the original exception kept as the cause.
                    throw new RequiredAgentOfflineException(e);
                }
    
                List<ServiceEndpoint> onlineEndpointList = new ArrayList<ServiceEndpoint>();
                for (ServiceEndpoint element : endpointArray) {
                    AgentStatus status = agentManager.getAgentStatus(element);
                    // A missing status counts as offline, just like a status that reports not
                    // online.
                    if (status != null && status.isOnline()) {
                        onlineEndpointList.add(element);
                    }
                }
    
                int totalIterations = iterationPlan.getIterations();
                // In this mode one offline endpoint fails the whole job instead of shrinking it:
                // if the filter returns 3 endpoints and 2 are online, the exception lists the
                // single offline agent.
                if (totalIterations == -1) {
                    // if set to use all those returned by the filter
                    if (onlineEndpointList.size() < endpointArray.length) {
                        List<ServiceEndpoint> offlineList = new ArrayList<ServiceEndpoint>();
                        CollectionUtil.addAll(offlineList, endpointArray);
                        // What is left after removing the online endpoints are the offline ones;
                        // the match depends on ServiceEndpoint equality.
                        offlineList.removeAll(onlineEndpointList);
                        
                        StringBuffer message = new StringBuffer("Not enough agents were online for " 
                            + this.jobConfig.getName() + ". Job was set to iterate on all agents returned by the filter.\n");

                        for (ServiceEndpoint offlineEndpoint : offlineList) {
                            Agent offlineAgent = AgentFactory.getInstance().restoreByEndpoint(offlineEndpoint);
                            message.append("  agent " + offlineAgent.getName() + " was offline\n");
                        }
                        
                        throw new RequiredAgentOfflineException(message.toString());
                    }
                    // Iteration numbers start at 1, so array slot 0 goes to iteration 1. The check
                    // above has already made sure every endpoint here is online.
                    for (int e = 0; e < endpointArray.length; e++) {
                        this.jobGraph.setIterationEndpoint(this.jobConfig, e + 1, endpointArray[e]);
                    }
                    totalIterations = endpointArray.length;
                }
                else {
                    // From here on only the online endpoints are used, in the order the filter
                    // returned them.
                    endpointArray = new ServiceEndpoint[onlineEndpointList.size()];
                    onlineEndpointList.toArray(endpointArray);
                    
                    // For example, a plan of 3 iterations with 2 online endpoints throws; with 5
                    // online, the first 3 are assigned and the other 2 are left unused.
                    if (endpointArray.length < totalIterations) {
                        StringBuffer message = new StringBuffer("Not enough agents were online for " 
                            + this.jobConfig.getName() + ". Job was set to iterate on " +  totalIterations + " returned by the filter.\n");
                        
                        // The suffix names the kind of filter. Other filter types get no suffix,
                        // and a missing agent or script shows as "null" in the text.
                        if (filter instanceof AgentFilterImplAny) {
                            message.append(" (Any Agent)");
                        }
                        else if (filter instanceof AgentFilterImplFixed) {
                            Agent agent = ((AgentFilterImplFixed) filter).getAgent();
                            String agentName = null; 
                            
                            if (agent != null) {
                                agentName = agent.getName();
                            }
                            
                            message.append(" (Fixed: " + agentName + ")");
                        }
                        else if (filter instanceof AgentFilterImplScripted) {
                            String scriptName = null;
                            
                            if (((AgentFilterImplScripted)filter).getAgentFilterScript() != null) {
                                scriptName = ((AgentFilterImplScripted)filter).getAgentFilterScript().getName();
                            }
                            
                            message.append(" (Script: " + scriptName + ")");
                        }
                        
                        throw new RequiredAgentOfflineException(message.toString());
                    }
                    
                    // assign the first online endpoints to the configured number of iterations
                    for (int e = 0; e < totalIterations; e++) {
                        this.jobGraph.setIterationEndpoint(this.jobConfig, e + 1, endpointArray[e]);
                    }
                }
                
            }
        }
        catch (PersistenceException e) {
            // Checked persistence errors leave as an unchecked runtime exception.
            throw new PersistenceRuntimeException(e);
        }
        finally { 
            // Runs on success and on failure, so this selector's context never stays bound on the
            // thread.
            LookupContext.unbind();
            if (priorContext != null) {
                LookupContext.bind(priorContext);
            }
        }
    }
    

    /**
     * NOTE WELL: On iterations later than the first, this code assumes that JobIteration objects have already been created for them.
     * This assumption is the result of sequential iteration instantiation. If iterations were to be instantiated differently,
     * the code here would have to be modified.
     * @return the agents selected for this iteration
     * @throws RequiredAgentOfflineException
     */
    public Agent[] getSelectedAgents()
            throws RequiredAgentOfflineException {
        // Stays null only if an exception escapes; every normal return fills it.
        Agent[] agents = null;
        // The plan is read before this selector's context is bound, unlike in init.
        JobIterationPlan iterationPlan = jobGraph.getJobIterationPlanForJobConfig(jobConfig);
        
        LookupContext priorContext = LookupContext.getCurrent();
        LookupContext.bind(this.context);
        
        try {
            AgentManager agentManager = AgentManager.getInstance();
            ServiceEndpoint[] endpointArray = null;
            
            // Unique mode: exactly one agent, the endpoint init stored for this iteration number,
            // with no new filtering or online check.
            if (iterationPlan.isRunningOnUniqueAgents()) {
                endpointArray = new ServiceEndpoint[] { this.jobGraph.getIterationEndpoint(this.jobConfig, this.iteration) };
            }
            else {
                // Non-unique mode filters again on every call and keeps every online endpoint, so
                // one iteration may get several agents.
                endpointArray = filter.filter(this.endpoints, this.filterContext);
        
                List<ServiceEndpoint> onlineEndpointList = new ArrayList<ServiceEndpoint>();
                for (ServiceEndpoint element : endpointArray) {
                    AgentStatus status = agentManager.getAgentStatus(element);
                    if (status != null && status.isOnline()) {
                        onlineEndpointList.add(element);
                    }
                }
        
                endpointArray = new ServiceEndpoint[onlineEndpointList.size()];
                onlineEndpointList.toArray(endpointArray);
                
                // Here the call fails only when no endpoint at all is online; any non-zero count
                // is accepted.
                if (endpointArray.length == 0) {
                    StringBuffer message = new StringBuffer("Not enough agents were online for " 
                        + this.jobConfig.getName());
                    
                    if (filter instanceof AgentFilterImplAny) {
                        message.append(" (Any Agent)");
                    }
                    else if (filter instanceof AgentFilterImplFixed) {
                        Agent agent = ((AgentFilterImplFixed) filter).getAgent();
                        String agentName = null; 
                        
                        if (agent != null) {
                            agentName = agent.getName();
                        }
                        
                        message.append(" (Fixed: " + agentName + ")");
                    }
                    else if (filter instanceof AgentFilterImplScripted) {
                        String scriptName = null;
                        
                        if (((AgentFilterImplScripted)filter).getAgentFilterScript() != null) {
                            scriptName = ((AgentFilterImplScripted)filter).getAgentFilterScript().getName();
                        }
                        
                        message.append(" (Script: " + scriptName + ")");
                    }
                    
                    throw new RequiredAgentOfflineException(message.toString());
                }
            }
            
            // One agent per endpoint, in the same order, each restored from persistence by its
            // endpoint.
            agents = new Agent[endpointArray.length];
            for (int e = 0; e < endpointArray.length; e++) {
                agents[e] = AgentFactory.getInstance().restoreByEndpoint(endpointArray[e]);
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        finally {
            // Same restore as in init: unbind, then rebind the caller's context if there was one.
            LookupContext.unbind();
            if (priorContext != null) {
                LookupContext.bind(priorContext);
            }
        }
        return agents;
    }


    public LookupContext getContext() {
        return this.context;
    }
}
