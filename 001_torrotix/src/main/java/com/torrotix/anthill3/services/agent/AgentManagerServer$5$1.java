/*
 * Deferred action queued by the mark-online update when an offline agent comes back. When run, it
 * hands the endpoint's previous and new AgentStatus to AgentManagerServer.sendStatusChange.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.commons.util.atomicstate.PostUpdateAction;

class AgentManagerServer$5$1 implements PostUpdateAction {
    final AgentStatus oldStatus;
    final AgentStatus finalStatus;
    final AgentManagerServer$5 parent;

    AgentManagerServer$5$1(AgentManagerServer$5 parent, AgentStatus oldStatus, AgentStatus finalStatus) {
        this.parent = parent;
        this.oldStatus = oldStatus;
        this.finalStatus = finalStatus;
    }

            public void execute() {
                AgentManagerServer.sendStatusChange(parent.manager, parent.endpoint, oldStatus, finalStatus);
            }
}
