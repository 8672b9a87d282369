/*
 * Complements a criteria against the input: it filters the agents, then removes from a copy of the
 * input every agent the enclosed criteria returned.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

import com.torrotix.anthill3.domain.agent.Agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotCriteria extends Where {
    final Criteria criteria;
    
    public NotCriteria(Criteria criteria) {
        if (criteria == null)
            throw new IllegalArgumentException("Criteria can not be null");
        
        this.criteria = criteria;
    }

    // Keeps the agents that the enclosed criteria does not select
    @Override
    public Agent[] filter(Agent[] agents) {
        List<Agent> resultList = new ArrayList<Agent>(Arrays.asList(agents));
        // removeAll compares with equals, so every duplicate of a selected agent in the input is
        // dropped, and the rest keep their input order.
        resultList.removeAll(Arrays.asList(criteria.filter(agents)));
        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
}
