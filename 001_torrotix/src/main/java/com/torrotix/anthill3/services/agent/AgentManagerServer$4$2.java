/*
 * Deferred action queued when reading the agent during the mark-offline update throws
 * PersistenceException. It logs a warning naming the endpoint, with the exception attached.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.util.atomicstate.PostUpdateAction;

class AgentManagerServer$4$2 implements PostUpdateAction {
    final PersistenceException pe;
    final AgentManagerServer$4 parent;

    AgentManagerServer$4$2(AgentManagerServer$4 parent, PersistenceException pe) {
        this.parent = parent;
        this.pe = pe;
    }

            public void execute() {
                AgentManagerServer.log().warn("Could not send status change event for agent: " + parent.endpoint, pe);
            }
}
