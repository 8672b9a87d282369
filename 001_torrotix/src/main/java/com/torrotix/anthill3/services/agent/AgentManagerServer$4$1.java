/*
 * Deferred action queued by the mark-offline update in AgentManagerServer$4. When run, it passes
 * the endpoint's status before and after going offline to AgentManagerServer.sendStatusChange.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.commons.util.atomicstate.PostUpdateAction;

class AgentManagerServer$4$1 implements PostUpdateAction {
    final AgentStatus oldStatus;
    final AgentStatus finalStatus;
    final AgentManagerServer$4 parent;

    AgentManagerServer$4$1(AgentManagerServer$4 parent, AgentStatus oldStatus, AgentStatus finalStatus) {
        this.parent = parent;
        this.oldStatus = oldStatus;
        this.finalStatus = finalStatus;
    }

            public void execute() {
                AgentManagerServer.sendStatusChange(parent.manager, parent.endpoint, oldStatus, finalStatus);
            }
}
