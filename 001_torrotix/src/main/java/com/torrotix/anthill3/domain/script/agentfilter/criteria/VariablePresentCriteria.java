/*
 * Keeps the agents that have the named variable, by passing them with the required non-null name
 * to AgentHelper.filterOnProperty.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.runtime.scripting.helpers.AgentHelper;

public class VariablePresentCriteria extends Variable {
    
    final String name;

    public VariablePresentCriteria(String name) {
        if (name == null)
            throw new IllegalArgumentException("Variable name can not be null");
        this.name = name;
    }
    
    @Override
    public Agent[] filter(Agent[] agents) {
        return AgentHelper.filterOnProperty(agents, name);
    }
}
