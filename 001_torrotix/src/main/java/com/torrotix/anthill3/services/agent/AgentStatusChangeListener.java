package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.services.agent.events.AgentStatusChangeEvent;

public interface AgentStatusChangeListener
{
    
    /**
     * Receives an event describing one agent's status change.
     */
    public void statusChanged(AgentStatusChangeEvent event);
    
    
    /**
     * @return the name of the listener
     */
    public String getName();

}
