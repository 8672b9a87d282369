/*
 * Builds the next EndpointState from an Agent's stored settings. It copies the ignored, configured
 * and throughput values into that endpoint's AgentStatus, then adds the endpoint to the configured
 * set or removes it from that set.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.commons.util.atomicstate.StateUpdate;
import com.torrotix.devilfish.client.ServiceEndpoint;

class AgentManagerServer$2 implements StateUpdate<EndpointState> {
    final ServiceEndpoint endpoint;
    final Agent agent;
    final AgentManagerServer manager;

    AgentManagerServer$2(AgentManagerServer manager, ServiceEndpoint endpoint, Agent agent) {
        this.manager = manager;
        this.endpoint = endpoint;
        this.agent = agent;
    }

    public EndpointState newVersion(EndpointState state) {
        AgentStatus status = state.getAgentStatus(endpoint);
        // An endpoint not yet in the state starts from a fresh AgentStatus, so this update can
        // create the entry.
        if (status == null) {
            status = new AgentStatus(endpoint); 
        }

        // Set persistent state.
        status = status.withIgnored(agent.isIgnored());
        status = status.withConfigured(agent.isConfigured());
        status = status.withThroughput(agent.getThroughputMetric());

        // The with... calls are used only for their return values, so each result has to be
        // reassigned or the change is lost.
        state = state.withAgentStatus(endpoint, status);

        if (agent.isConfigured()) {
            state = state.withConfiguredEndpoint(endpoint);
        }
        else {
            // An unconfigured endpoint is also dropped from the version-mismatch set; the
            // mark-online update in AgentManagerServer$5 adds to that set only for configured
            // statuses.
            state = state.withoutConfiguredEndpoint(endpoint);
            state = state.withoutVersionMismatchedAgent(endpoint);
        }

        return state;
    }
}
