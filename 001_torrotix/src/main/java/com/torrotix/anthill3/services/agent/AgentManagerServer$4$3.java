/*
 * Deferred action that logs, at debug level, that the mark-offline update found no AgentStatus for
 * its endpoint.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.commons.util.atomicstate.PostUpdateAction;

class AgentManagerServer$4$3 implements PostUpdateAction {
    final AgentManagerServer$4 parent;

    AgentManagerServer$4$3(AgentManagerServer$4 parent) {
        this.parent = parent;
    }

            public void execute() {
                AgentManagerServer.log().debug("markAgentOffLine() did not find status for endpoint: " + parent.endpoint);
            }
}
