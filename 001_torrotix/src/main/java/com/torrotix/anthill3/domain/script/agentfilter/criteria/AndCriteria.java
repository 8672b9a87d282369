/*
 * Intersects criteria by chaining: each one filters only what the previous one kept, so an empty
 * array returns the input unchanged.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

import com.torrotix.anthill3.domain.agent.Agent;

public class AndCriteria extends Where {

    final Criteria[] criteria;

    public AndCriteria(Criteria[] criteria) {
        if (criteria == null)
            throw new IllegalArgumentException("The parameter criteria must be non-null.");
        // Cloning the array stops later edits by the caller from altering this filter.
        this.criteria = criteria.clone();
    }
    
    @Override
    public Agent[] filter(Agent[] agents) {
        for (int i = 0; i < criteria.length; i++) {
            agents = criteria[i].filter(agents);
        }
        return agents;
    }
}
