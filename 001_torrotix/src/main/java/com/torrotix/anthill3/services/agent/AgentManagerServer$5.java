/*
 * Applies an agent's report to EndpointState. It records the reported version and upgrade version,
 * sets the status online and keeps the version-mismatch set current. A status change event is
 * queued only on an offline-to-online transition. An endpoint with no existing AgentStatus is not
 * added; only a debug message is queued. Its entry must therefore already exist, for example from
 * the update in AgentManagerServer$2.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.main.AnthillVersion;
import com.torrotix.commons.util.atomicstate.AtomicState;
import com.torrotix.commons.util.atomicstate.StateUpdate;
import com.torrotix.devilfish.client.ServiceEndpoint;

class AgentManagerServer$5 implements StateUpdate<EndpointState> {
    final ServiceEndpoint endpoint;
    final String version;
    final int upgradeVersion;
    final AgentManagerServer manager;

    AgentManagerServer$5(AgentManagerServer manager, ServiceEndpoint endpoint, String version, int upgradeVersion) {
        this.manager = manager;
        this.endpoint = endpoint;
        this.version = version;
        this.upgradeVersion = upgradeVersion;
    }

    public EndpointState newVersion(EndpointState state)
    throws Exception {
        AgentStatus status = null;
        final AgentStatus oldStatus = state.getAgentStatus(endpoint);

        if (oldStatus != null) {
            status = oldStatus;
            boolean sendStatusChange = false;
            // Checked before withOnline(true) below, since after that the flag would always read
            // true.
            if (!status.isOnline()) {
                sendStatusChange = true;
            }

            status = status.withVersion(version);
            status = status.withUpgradeVersion(upgradeVersion);
            status = status.withOnline(true);

            // update the agent status in the atomic state.
            state = state.withAgentStatus(endpoint, status);

            if (sendStatusChange) {
                // Send the status change event for the agent
                final AgentStatus finalStatus = status;
                AtomicState.addPostUpdateAction(new AgentManagerServer$5$1(this, oldStatus, finalStatus));
            }

            // The endpoint leaves the mismatch set only if its version is acceptable and
            // upgradeVersion is exactly 1; an acceptable version with upgradeVersion 0 falls
            // through to the next branch.
            if (AnthillVersion.getInstance().isAgentVersionAcceptable(version) 
                    && 1 == upgradeVersion) {

                state = state.withoutVersionMismatchedAgent(endpoint);
            }
            else if (status.isConfigured()) {
                if (!status.isIgnored()) {
                    state = state.withVersionMismatchedAgent(endpoint, status);
                }
            }

            AgentManagerServer.log().debug("markAgentOnLine() - endpoint " + endpoint.getEndpointId() + ", " +  status);
        }
        else {
            AtomicState.addPostUpdateAction(new AgentManagerServer$5$2(this));
        }

        return state;
    }
}
