/*
 * Returns a fixed set of agents given at construction, and can refuse to return them unless every
 * one is online.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;

import org.apache.commons.lang3.ObjectUtils;

public class FixedAgentSelector
implements AgentSelector {

    /**
     * Constructor
     */
    public FixedAgentSelector(Agent agent) {
        // A single agent is always required to be online.
        this(new Agent[] { agent }, true);
    }
    
    /**
     * Constructor
     */
    public FixedAgentSelector(Agent[] agents, boolean requireAllOnline) {
        // The array is copied here, and getSelectedAgents returns a clone, so neither the caller's
        // array nor the returned one shares storage with this field.
        this.agents = new Agent[agents.length];
        System.arraycopy(agents, 0, this.agents, 0, this.agents.length);
        this.requireAllOnline = requireAllOnline;
    }

    /**
     * @see com.torrotix.anthill3.services.jobs.AgentSelector#getSelectedAgents()
     */
    public Agent[] getSelectedAgents()
            throws RequiredAgentOfflineException {
        if (requireAllOnline) {
            for (Agent agent : agents) {
                AgentStatus status = AgentManager.getInstance().getAgentStatus(agent);
    
                // The first agent with no status or an offline status stops the whole selection,
                // and the message names that agent.
                if (status == null || !status.isOnline()) {
                    throw new RequiredAgentOfflineException(
                            "Agent '" + agent.getName() + "' for a fixed agent filter is not online.");
                }
            }
        }
        
        return ObjectUtils.clone(agents);
    }
    
    public LookupContext getContext() {
        // No lookup context applies to a fixed selection.
        return null;
    }

    private Agent[] agents;
    private boolean requireAllOnline;
}
