/*
 * Supplies the static builders for composing criteria: is, not, any and all wrap or combine
 * others, and withCaching attaches cacheability flags. Each builder rejects null arguments before
 * building a node, and the node constructors repeat that check. Nodes nest freely, e.g. all(is(x),
 * not(y)) keeps the agents that x selects and y does not.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

import com.torrotix.anthill3.domain.agent.Agent;

public abstract class Where extends Criteria {

    public static Criteria is(Criteria criteria){
        if(criteria == null)
            throw new IllegalArgumentException("Criteria can not be null");
        return new IsCriteria(criteria);
    }
    
    public static Criteria not(Criteria criteria){
        if(criteria == null)
            throw new IllegalArgumentException("Criteria can not be null");
        return new NotCriteria(criteria);
    }
    
    // Selects every agent of the input
    public static Criteria any(){
        // An anonymous criteria that returns the input array itself; wrapping it with is gives a
        // match-everything node.
        Criteria any = new Criteria(){
            @Override
            public Agent[] filter(Agent[] agents) {
                return agents;
            }
        };
        return is(any);
    }
    
    public static Criteria any(Criteria first, Criteria second){
        if(first == null || second == null)
            throw new IllegalArgumentException("Criteria can not be null");
        // The two-argument forms check both elements for null, while the array forms check only
        // the array, not its elements.
        return any(new Criteria[] { first, second });
    }
    
    public static Criteria any(Criteria[] criteria){
        if(criteria == null)
            throw new IllegalArgumentException("Criteria can not be null");
        return new OrCriteria(criteria);
    }
    
    public static Criteria all(Criteria first, Criteria second){
        if(first == null || second == null)
            throw new IllegalArgumentException("Criteria can not be null");
        return new AndCriteria(new Criteria[] { first, second });
    }
    
    public static Criteria all(Criteria[] criteria){
        if(criteria == null)
            throw new IllegalArgumentException("Criteria can not be null");
        return new AndCriteria(criteria);
    }

    public static Criteria withCaching(Criteria criteria, boolean resultCacheable, boolean objectCacheable){
        if(criteria == null)
            throw new IllegalArgumentException("Criteria can not be null");
        return new CachingCriteria(criteria, resultCacheable, objectCacheable);
    }
}
