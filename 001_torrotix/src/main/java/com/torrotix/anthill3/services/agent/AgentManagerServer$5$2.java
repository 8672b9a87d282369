/*
 * Deferred action that logs, at debug level, that the mark-online update found no AgentStatus for
 * its endpoint, so the heartbeat changed nothing.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.commons.util.atomicstate.PostUpdateAction;

class AgentManagerServer$5$2 implements PostUpdateAction {
    final AgentManagerServer$5 parent;

    AgentManagerServer$5$2(AgentManagerServer$5 parent) {
        this.parent = parent;
    }

            public void execute() {
                AgentManagerServer.log().debug("markAgentOnLine() did not find status for endpoint: " + parent.endpoint);
            }
}
