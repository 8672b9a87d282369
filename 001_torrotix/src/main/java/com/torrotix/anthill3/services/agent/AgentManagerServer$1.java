/*
 * Keeps the AgentManagerServer in step with persistence events. When a stored object is an Agent,
 * it is passed to addAgent. When a deleted object is an Agent, it is passed to removeAgent. Every
 * other persistent type is ignored.
 */
package com.torrotix.anthill3.services.agent;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEvent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;

class AgentManagerServer$1 implements PersistentFactoryEventListener {
    final AgentManagerServer manager;

    AgentManagerServer$1(AgentManagerServer manager) {
        this.manager = manager;
    }

    /** 
     * @see com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener#persistentStored(com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEvent)
     */
    public void persistentStored(PersistentFactoryEvent e)
        throws Exception {
        final Persistent persistent = e.getPersistent();
        // isAssignableFrom on the runtime class also matches subclasses of Agent, so the cast
        // below cannot fail. A null from getPersistent would throw NullPointerException at
        // getClass.
        if (Agent.class.isAssignableFrom(persistent.getClass())) {
            final Agent agent = (Agent)persistent;
            manager.addAgent(agent);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener#persistentDeleted(com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEvent)
     */
    public void persistentDeleted(PersistentFactoryEvent e)
        throws Exception {
        final Persistent persistent = e.getPersistent();
        if (Agent.class.isAssignableFrom(persistent.getClass())) {
            final Agent agent = (Agent)persistent;
            manager.removeAgent(agent);
        }
    }
}
