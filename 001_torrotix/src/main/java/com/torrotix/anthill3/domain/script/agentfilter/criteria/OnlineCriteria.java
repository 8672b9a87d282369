/*
 * Keeps the online agents by handing the whole input to AgentHelper.filterOnline; it has no state
 * of its own.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.runtime.scripting.helpers.AgentHelper;

public class OnlineCriteria extends Criteria {
    
    public OnlineCriteria() {
    }

    @Override
    public Agent[] filter(Agent[] agents) {
        return AgentHelper.filterOnline(agents);
    }
}
