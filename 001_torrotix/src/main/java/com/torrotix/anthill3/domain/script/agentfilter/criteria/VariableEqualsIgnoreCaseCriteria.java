/*
 * Keeps the agents whose named variable equals a value ignoring case, using
 * AgentHelper.filterOnPropertyCaseInsensitiveValue.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.runtime.scripting.helpers.AgentHelper;

public class VariableEqualsIgnoreCaseCriteria extends Variable {
    
    private String name, value;

    public VariableEqualsIgnoreCaseCriteria(String name, String value) {
        // Construction goes through the setters, so the null-name check in setName also applies
        // when a subclass calls it; the value itself is not checked.
        setName(name);
        setValue(value);
    }

    protected void setValue(String value) {
        this.value = value;
    }
    
    protected void setName(String name) {
        if (name == null)
            throw new IllegalArgumentException("The parameter name must be non-null.");
        this.name = name;
    }

    @Override
    public Agent[] filter(Agent[] agents) {
        return AgentHelper.filterOnPropertyCaseInsensitiveValue(agents, name, value);
    }
}
