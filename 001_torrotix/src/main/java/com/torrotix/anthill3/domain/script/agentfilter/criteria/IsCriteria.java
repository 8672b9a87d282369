/*
 * Wraps one criteria and passes filtering straight to it, giving the Where.is factory a node that
 * adds nothing to the result.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

import com.torrotix.anthill3.domain.agent.Agent;

public class IsCriteria extends Where {
    
    // Enclosed Criteria
    final Criteria criteria;

    // Construct a new IsCriteria using the given "Criteria". 
    public IsCriteria(Criteria criteria) {
        if (criteria == null)
            throw new IllegalArgumentException("Criteria can not be null");
        this.criteria = criteria;
    }

    @Override
    public Agent[] filter(Agent[] agents) {
        return criteria.filter(agents);
    }
}
