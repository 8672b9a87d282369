/*
 * Keeps the agents whose named variable equals a given value, using
 * AgentHelper.filterOnPropertyValue.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.runtime.scripting.helpers.AgentHelper;

public class VariableEqualsCriteria extends Variable {
    
    private String name, value;

    public VariableEqualsCriteria(String name, String value) {
        // The one-argument constructor does the null-name check; the value is assigned afterwards
        // and may be null.
        this(name);
        this.value = value;
    }
    
    protected VariableEqualsCriteria(String name) {
        if (name == null)
            throw new IllegalArgumentException("Variable name can not be null");
        
        this.name = name;
    }
    
    /**
     * Lets subclasses set the value after construction.
     */
    protected void setValue(String value) {
        this.value = value;
    }

    @Override
    public Agent[] filter(Agent[] agents) {
        return AgentHelper.filterOnPropertyValue(agents, name, value);
    }
}
