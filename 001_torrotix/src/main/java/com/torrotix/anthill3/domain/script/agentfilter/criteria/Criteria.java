package com.torrotix.anthill3.domain.script.agentfilter.criteria;

import com.torrotix.anthill3.domain.agent.Agent;

/**
 * Subclasses return the agents they select from the input; both cacheability flags default to
 * false unless overridden.
 */
public abstract class Criteria {
    public abstract Agent[] filter(Agent[] agents);

    // If the result can be cached.
    public boolean isResultCacheable() {
        return false;
    }
    
    // If the elements of the filtered list can be mapped to cached values.
    public boolean isObjectCacheable() {
        return false;
    }
}
