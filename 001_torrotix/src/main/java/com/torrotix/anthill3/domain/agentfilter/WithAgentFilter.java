/*
 * Implemented by objects that hold a single, replaceable agent filter.
 */
package com.torrotix.anthill3.domain.agentfilter;

public interface WithAgentFilter {
    
    public void setAgentFilter(AgentFilter value);
    
    public AgentFilter getAgentFilter();
    
}
