/*
 * Base for agent events that keeps the originating endpoint and turns it back into an Agent
 * through AgentFactory whenever the source is asked for.
 */
package com.torrotix.anthill3.services.agent.events;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.io.Serializable;
import java.util.EventObject;

public abstract class AgentEvent extends EventObject implements Serializable {
    
    /** Version number for serialization. */
    private static final long serialVersionUID = 1L;
    
    /**
     * A separate field is needed because EventObject's own source field is transient and is lost
     * when the event is serialized.
     */
    private ServiceEndpoint endpoint;
    
    protected AgentEvent(ServiceEndpoint endpoint) {
        super(endpoint);
        this.endpoint = endpoint;
    }
    
    /**
     * Each call does a fresh lookup by endpoint rather than returning the stored source, and any
     * exception from it is rethrown wrapped in a RuntimeException.
     */
    @Override
    public Agent getSource() {
        Agent source = null;
        
        try {
            source = AgentFactory.getInstance().restoreByEndpoint(getEndpoint());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return source;
    }
    
    public ServiceEndpoint getEndpoint() {
        return endpoint;
    }
    
    /**
     * Changes only this field; the EventObject source set in the constructor keeps the old
     * endpoint.
     */
    protected void setEndpoint(ServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }

}
