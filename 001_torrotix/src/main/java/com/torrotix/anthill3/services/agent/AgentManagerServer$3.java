/*
 * Removes the given endpoint's agent entry from EndpointState and returns the resulting state,
 * reading nothing else from it.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.commons.util.atomicstate.StateUpdate;
import com.torrotix.devilfish.client.ServiceEndpoint;

class AgentManagerServer$3 implements StateUpdate<EndpointState> {
    final ServiceEndpoint endpoint;
    final AgentManagerServer manager;

    AgentManagerServer$3(AgentManagerServer manager, ServiceEndpoint endpoint) {
        this.manager = manager;
        this.endpoint = endpoint;
    }

    public EndpointState newVersion(EndpointState state) {

        state = state.withoutAgent(endpoint);

        return state;
    }
}
