package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;

/**
 * The standard way to select the correct Agent(s) in your Workflow given the current context.
 *
 */
public interface AgentSelector {

    /**
     * Returns an array of the selected agents.
     * 
     * @return an array of agents, which will always contain at least one element.
     * @throws RequiredAgentOfflineException if the selected agent cannot be 
     *   resolved in the current environment.
     */
    public Agent[] getSelectedAgents()
        throws RequiredAgentOfflineException;

    /**
     * @return the context around this workflow in order to use dynamic parameters to
     *   determine which agents to use for the workflow.
     */
    public LookupContext getContext();
}
