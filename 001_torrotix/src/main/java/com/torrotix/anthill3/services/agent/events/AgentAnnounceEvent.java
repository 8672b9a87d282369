/*
 * Carries an agent's announcement: the endpoint the event came from goes to the base event, while
 * the agent's own endpoint and version are set afterwards and stay null until their setters are
 * called.
 */
package com.torrotix.anthill3.services.agent.events;

import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;

public final class AgentAnnounceEvent extends AgentEvent {
    
    private static final long serialVersionUID = -4184584619466425929L;
    
    private ServiceEndpoint agentEndpoint = null;
    private String agentVersion = null;
    
    /**
     * Only a DvlfServiceEndpoint is accepted here, though the base class stores it as a plain
     * ServiceEndpoint.
     */
    public AgentAnnounceEvent(DvlfServiceEndpoint endpoint) {
        super(endpoint);
    }
    
    public void setAgentEndpoint(ServiceEndpoint agentEndpoint) {
        this.agentEndpoint = agentEndpoint;
    }
    
    public ServiceEndpoint getAgentEndpoint() {
        return agentEndpoint;
    }
    
    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

}
