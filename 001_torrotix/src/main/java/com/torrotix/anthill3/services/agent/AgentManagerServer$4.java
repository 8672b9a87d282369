/*
 * Marks an endpoint's agent offline inside an atomic state update. It reads the current
 * AgentStatus, and if that status is online it stores a copy with online set to false. Logging and
 * the status change event are not done inside newVersion. Instead they are queued with
 * AtomicState.addPostUpdateAction and run afterwards.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.util.atomicstate.AtomicState;
import com.torrotix.commons.util.atomicstate.StateUpdate;
import com.torrotix.devilfish.client.ServiceEndpoint;

class AgentManagerServer$4 implements StateUpdate<EndpointState> {
    final ServiceEndpoint endpoint;
    final AgentManagerServer manager;

    AgentManagerServer$4(AgentManagerServer manager, ServiceEndpoint endpoint) {
        this.manager = manager;
        this.endpoint = endpoint;
    }

    public EndpointState newVersion(EndpointState state) {
        final AgentStatus oldStatus = state.getAgentStatus(endpoint);

        AgentStatus status;
        if (oldStatus != null) {
            status = oldStatus;

            // An already offline status is left untouched and nothing is queued, so repeated
            // offline calls send only one change.
            if (status.isOnline()) {
                status = status.withOnline(false);

                // update the agent status in the atomic state.
                state = state.withAgentStatus(endpoint, status);

                try {
                    // Send the status change event for the agent
                    final Agent agent = status.getAgent();
                    if (agent != null) {
                        // Send the status change event for the agent
                        final AgentStatus finalStatus = status;
                        
                        // oldStatus is still the online version and finalStatus the offline copy,
                        // so the event carries both sides of the transition.
                        AtomicState.addPostUpdateAction(new AgentManagerServer$4$1(this, oldStatus, finalStatus));
                    }
                }
                catch (final PersistenceException pe) {
                    // A PersistenceException from getAgent does not undo the update; the offline
                    // status is already in the state and the failure is only logged afterwards.
                    AtomicState.addPostUpdateAction(new AgentManagerServer$4$2(this, pe));
                }
            }
        }
        else {
            // No status means the endpoint is unknown, so the state is returned unchanged and only
            // a debug message is queued.
            AtomicState.addPostUpdateAction(new AgentManagerServer$4$3(this));
        }

        return state;
    }
}
