package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Provides the functionality of the AgentHelper script helper object.
 */
public class AgentHelper {
    
    /**
     * @return a {@link Agent} instance representing the current runtime agent.
     */
    public static Agent getCurrent() {
        Agent agent = null;
        
        // try to get the step's agent
        LookupContext context = LookupContext.getCurrent();
        // The step's agent from the lookup context takes precedence. The job trace is only a
        // fallback, and null is returned when neither provides an agent.
        if (context != null) {
            agent = context.getAgent();
        }
        
        // if still no agent, try to look it up from the job trace.
        if (agent == null) {
            JobTrace jobTrace = JobTraceLookup.getCurrent();
            if (jobTrace != null) {
                agent = jobTrace.getAgent();
            }
        }
        
        return agent;
    }

    /**
     * Gets all the agents in all workflow environments of a workflow, sorted by name
     * @param workflow
     * @return
     */
    public static Agent[] getAgentsInWorkflowEnvironments(Workflow workflow) {
        Agent[] agents;
        // The set drops duplicates when one endpoint appears in several environments. Identity is
        // decided by Agent's equals and hashCode.
        Set<Agent> agentSet = new HashSet<Agent>();
        
        ServerGroup[] envs = workflow.getServerGroupArray();
        for (ServerGroup env : envs) {
            ServiceEndpoint[] endpoints = env.getServerArray();
            for (ServiceEndpoint endpoint : endpoints) {
                try {
                    Agent agent = AgentFactory.getInstance().restoreByEndpoint(endpoint);
                    if (agent != null) {
                        agentSet.add(agent);
                    }
                }
                catch (PersistenceException pe) {
                    // Checked persistence failures become unchecked, so scripts need not declare
                    // them.
                    throw new PersistenceRuntimeException(pe.getMessage(), pe);
                }
            }
        }

        agents = new Agent[agentSet.size()];
        agentSet.toArray(agents);
        // Sorted by name because the set's iteration order is arbitrary.
        Arrays.sort(agents, new Persistent.NameComparator());
        
        return agents;
    }
    
    /**
     * Gets an array of all agents that are online and configured 
     * from the environment.
     * @param environment
     * @return
     */
    public static Agent[] getOnlineConfiguredAgents(ServerGroup environment) {
        Agent[] agents;
        ArrayList<Agent> resultList = new ArrayList<Agent>();
        
        try {
            // Only endpoints the agent manager reports as online are used. Endpoints with no
            // stored agent are skipped.
            ServiceEndpoint[] endpoints = AgentManager.getInstance().getOnLineEndpointArray(environment);
            for (ServiceEndpoint endpoint : endpoints) {
                Agent agent = AgentFactory.getInstance().restoreByEndpoint(endpoint);
                if (agent != null) {
                    resultList.add(agent);
                }
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        
        // The order follows the endpoint array and is not sorted.
        agents = new Agent[resultList.size()];
        resultList.toArray(agents);
        
        return agents;
    }
    
    /**
     * @param agents
     * @return Array of of agent names
     */
    public static String[] getNames(Agent[] agents) {
        // Transform to names
        ArrayList<String> resultList = new ArrayList<String>();
        // Null entries are skipped, so the result can be shorter than the input.
        for (Agent agent : agents) {
            if (agent != null) {
                resultList.add(agent.getName());
            }
        }
        String[] agentNames = new String[resultList.size()];
        resultList.toArray(agentNames);
        return agentNames;
    }
    
    /**
     * Sort the agents array by its name
     * @param agents
     * @return
     */
    public static Agent[] sortAgentsByName(Agent[] agents) {
        // Sorts the given array in place and returns that same array.
        Arrays.sort(agents, new Persistent.NameComparator());
        return agents;
    }
    
    /**
     * Filters array of agents by online state
     * @param agents
     * @return
     */
    public static Agent[] filterOnline(Agent[] agents) {
        ArrayList<Agent> resultList = new ArrayList<Agent>();
        for (int i = 0; i < agents.length; i++) {
            Agent agent = agents[i];
            // One status lookup per agent, so entries must be non-null. Agents with no status are
            // excluded.
            AgentStatus status = AgentManager.getInstance().getAgentStatus(agent.getEndpoint());
            if (status != null && status.isConfigured() && status.isOnline()) {
                resultList.add(agent);
            }
        }
        
        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * Filters array of agents by agents that have a specific property name
     * @param agents
     * @param propertyName
     * @return
     */
    public static Agent[] filterOnProperty(Agent[] agents, String propertyName) {
        ArrayList<Agent> resultList = new ArrayList<Agent>();
        for (int i = 0; i < agents.length; i++) {
            Agent agent = agents[i];
            if (agent.hasPropertyValue(propertyName)) {
                resultList.add(agent);
            }
        }
        
        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * Filters array of agents by those who have property name and value
     * @param agents
     * @param propertyName
     * @param propertyValue
     * @return
     */
    public static Agent[] filterOnPropertyValue(Agent[] agents, String propertyName, String propertyValue) {
        ArrayList<Agent> resultList = new ArrayList<Agent>();
        for (int i = 0; i < agents.length; i++) {
            Agent agent = agents[i];
            PropertyValue pv = agent.getPropertyValue(propertyName);
            // A null propertyValue selects agents that lack the property; otherwise the value must
            // match exactly.
            if ((propertyValue == null && pv == null) 
            		|| (propertyValue != null && pv != null && propertyValue.equals(pv.getValue()))) {
                resultList.add(agent);
            }
        }
        
        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * Filters array of agents by those who have property name and value, ignoring case of the value
     * @param agents
     * @param propertyName
     * @param propertyValue
     * @return
     */
    public static Agent[] filterOnPropertyCaseInsensitiveValue(Agent[] agents, String propertyName, String propertyValue) {
        ArrayList<Agent> resultList = new ArrayList<Agent>();
        for (int i = 0; i < agents.length; i++) {
            Agent agent = agents[i];
            PropertyValue pv = agent.getPropertyValue(propertyName);
            // A null propertyValue selects agents that lack the property; otherwise values are
            // compared ignoring case.
            if ((propertyValue == null && pv == null) 
            		|| (propertyValue != null && pv != null && propertyValue.equalsIgnoreCase(pv.getValue()))) {
                resultList.add(agent);
            }
        }
        
        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * Filter array of agents by those who's property value matches given reg-ex
     * @param agents
     * @param propertyName
     * @param regex
     * @return
     */
    public static Agent[] filterOnPropertyValueMatches(Agent[] agents, String propertyName, String regex) {
        ArrayList<Agent> resultList = new ArrayList<Agent>();
        // Compiled once for all agents. matches() requires the whole value to match, so "a" does
        // not match "abc" but "a.*" does.
        Pattern pattern = Pattern.compile(regex);

        for (int i = 0; i < agents.length; i++) {
            Agent agent = agents[i];
            PropertyValue value = agent.getPropertyValue(propertyName);
            if (value != null && pattern.matcher(value.getValue()).matches()) {
                resultList.add(agent);
            }
        }
        
        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
}
