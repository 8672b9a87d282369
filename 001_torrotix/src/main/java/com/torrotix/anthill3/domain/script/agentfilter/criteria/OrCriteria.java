/*
 * Unions criteria, returning in input order the agents that any of them matches.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

import com.torrotix.anthill3.domain.agent.Agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrCriteria extends Where {
    final Criteria[] criteria;
    
    public OrCriteria(Criteria[] criteria) {
        if (criteria == null)
            throw new IllegalArgumentException("Criteria can not be null");

        this.criteria = criteria.clone();
    }

    @Override
    public Agent[] filter(Agent[] agents) {
        // The set contains every agent that does not match any of the criteria so far
        Set<Agent> noMatchSet = new HashSet<Agent>(Arrays.asList(agents));

        // Each criterion sees only the agents still unmatched, and the loop stops once none are
        // left; with an empty array nothing matches and the result is empty.
        for (int i = 0; i < criteria.length && !noMatchSet.isEmpty(); i++) {
            Agent[] tmp = criteria[i].filter(noMatchSet.toArray(new Agent[0]));
            noMatchSet.removeAll(Arrays.asList(tmp));
        }
        
        List<Agent> matchList = new ArrayList<Agent>(Arrays.asList(agents));
        // Removing the leftover unmatched agents from the original list keeps input order, e.g.
        // input A,B,C with B unmatched yields A,C.
        matchList.removeAll(noMatchSet);
        Agent[] result = new Agent[matchList.size()];
        matchList.toArray(result);
        return result;
    }
}
