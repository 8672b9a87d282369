/*
 * Removes the endpoint from the version-mismatch set of EndpointState and returns the resulting
 * state without touching anything else.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.commons.util.atomicstate.StateUpdate;
import com.torrotix.devilfish.client.ServiceEndpoint;

class AgentManagerServer$6 implements StateUpdate<EndpointState> {
    final ServiceEndpoint endpoint;
    final AgentManagerServer manager;

    AgentManagerServer$6(AgentManagerServer manager, ServiceEndpoint endpoint) {
        this.manager = manager;
        this.endpoint = endpoint;
    }

    public EndpointState newVersion(EndpointState state) {

        state = state.withoutVersionMismatchedAgent(endpoint);

        return state;
    }
}
