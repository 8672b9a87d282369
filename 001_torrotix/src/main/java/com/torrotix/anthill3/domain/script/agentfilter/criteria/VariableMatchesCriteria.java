/*
 * Keeps the agents whose named variable matches a regular expression, using
 * AgentHelper.filterOnPropertyValueMatches.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.runtime.scripting.helpers.AgentHelper;

import org.apache.log4j.Logger;

public class VariableMatchesCriteria extends Variable {
    private static Logger log = Logger.getLogger(VariableMatchesCriteria.class);
    
    private String name, regex;

    public VariableMatchesCriteria(String name, String regex) {
        // The one-argument constructor rejects a null name; the regex is stored as given and is
        // not compiled or validated here.
        this(name);
        this.regex = regex;
    }
    
    protected VariableMatchesCriteria(String name) {
        if (name == null)
            throw new IllegalArgumentException("Variable name can not be null");
        
        this.name = name;
    }
    
    /**
     * Lets subclasses replace the pattern after construction.
     */
    protected void setRegex(String regex) {
        this.regex = regex;
    }

    @Override
    public Agent[] filter(Agent[] agents) {
        return AgentHelper.filterOnPropertyValueMatches(agents, name, regex);
    }
}
