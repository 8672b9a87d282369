/*
 * Records when an agent was last online: it subscribes to AgentStatusChangeEvent with no criteria,
 * and on a change where the old or the new status is online it opens a unit of work as the system
 * user, reloads the source agent under a lock, stamps the current time and commits. A
 * PersistenceException from these steps is rethrown as an unchecked PersistenceRuntimeException.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.agent.events.AgentStatusChangeEvent;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.criteria.Criteria;

import java.util.EventObject;

final class AgentLastOnlineUpdaterEventListener
implements EventListener {
    public Class getEventClass() {
        return AgentStatusChangeEvent.class;
    }

    public Criteria[] getCriteria() {
        return null;
    }

    public void handleEvent(EventObject event) {
        AgentStatusChangeEvent agentEvent = (AgentStatusChangeEvent) event;

        // check if either the old or new status is online
        if (agentEvent.getOldStatus().isOnline() || agentEvent.getNewStatus().isOnline()) {
            try {
                UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
                Agent agent = agentEvent.getSource();
                // The time is set on the locked copy that the unit of work returns, not on the
                // event's own agent object.
                agent = uow.lockAndReload(agent);
                agent.setLastOnlineTime(System.currentTimeMillis());
                uow.commit();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
}
