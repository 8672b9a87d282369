/*
 * Decorates another criteria with fixed cacheability answers, which callers read through
 * isResultCacheable and isObjectCacheable, while filtering goes straight to the wrapped criteria.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

import com.torrotix.anthill3.domain.agent.Agent;

/**
 * Wraps a Criteria, filtering with it unchanged while reporting
 * the given result and object cacheability flags.
 */
public class CachingCriteria extends Where {

    private final Criteria criteria;
    private final boolean resultCacheable;
    private final boolean objectCacheable;

    public CachingCriteria(Criteria criteria, boolean resultCacheable, boolean objectCacheable) {
        if (criteria == null)
            throw new IllegalArgumentException("Criteria can not be null");
        
        this.criteria = criteria;
        this.resultCacheable = resultCacheable;
        this.objectCacheable = objectCacheable;
    }

    @Override
    public Agent[] filter(Agent[] agents) {
        // The wrapped criteria's own cacheability flags are never consulted; only the constructor
        // arguments decide what is reported.
        return criteria.filter(agents);
    }

    @Override
    public boolean isResultCacheable() {
        return resultCacheable;
    }
    
    @Override
    public boolean isObjectCacheable() {
        return objectCacheable;
    }
}
