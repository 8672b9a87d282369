package com.torrotix.anthill3.domain.agent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Agent lookup cache keyed by endpoint id, built on a ConcurrentHashMap.
 */
public class AgentCache {
    /*\
    |*|  ===========================================
    |*|  == Elements ==============================
    |*|  ===========================================
    \*/
    
    /*\
    |*|  == Lookup Caches =========================
    \*/

    // cached agents keyed by endpoint id
    private final ConcurrentMap<String, Agent> endpoint2agent;

    public AgentCache(Agent[] initialState) {
        this.endpoint2agent = new ConcurrentHashMap<String, Agent>();
        
        // add the initial state of the cache
        for (Agent agent : initialState) {
            this.add(agent);
        }
    }

    public void add(Agent agent) {
        // set up the agent
        agent = agent.duplicateForCache();
        agent.initProperties();
        
        // add in all the references to this agent
        this.addByEndpointId(agent);
    }
    
    public void remove(Agent agent) {
        // remove the references to this agent
        this.removeByEndpointId(agent.getEndpointId());
    }
    
    public Agent getByEndpointId(String endpointId) {
        // ConcurrentHashMap rejects null keys, so a null id throws NullPointerException here.
        Agent result = this.endpoint2agent.get(endpointId);
        if (result != null) {
            result = result.duplicateForCache();
        }
        return result;
    }

    private void addByEndpointId(Agent agent) {
        String endpointId = agent.getEndpointId();
        // Agents without an endpoint id are not cached. A second agent with the same id replaces
        // the first.
        if (endpointId != null) {
            this.endpoint2agent.put(endpointId, agent);
        }
    }
    
    private void removeByEndpointId(String endpointId) {
        // Guard needed because ConcurrentHashMap.remove throws on a null key.
        if (endpointId != null) {
            this.endpoint2agent.remove(endpointId);
        }
    }
}
