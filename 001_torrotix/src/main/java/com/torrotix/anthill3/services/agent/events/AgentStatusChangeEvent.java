/*
 * Records an agent's move from one status to another, keeping both values exactly as given, and
 * acts as a notification event whose scheme is looked up by name on each call.
 */
package com.torrotix.anthill3.services.agent.events;

import com.torrotix.anthill3.domain.notification.NotificationEvent;
import com.torrotix.anthill3.domain.notification.NotificationScheme;
import com.torrotix.anthill3.domain.notification.NotificationSchemeFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.devilfish.client.ServiceEndpoint;

public final class AgentStatusChangeEvent extends AgentEvent implements NotificationEvent {
    
    private static final long serialVersionUID = -4184584619466425929L;
    
    private AgentStatus oldStatus = null;
    private AgentStatus newStatus = null;
    
    /**
     * Neither status is checked, so either may be null.
     */
    public AgentStatusChangeEvent(
            ServiceEndpoint endpoint, 
            AgentStatus oldStatus,
            AgentStatus newStatus) {
        super(endpoint);
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }
    
    public AgentStatus getOldStatus() {
        return oldStatus;
    }
    
    public AgentStatus getNewStatus() {
        return newStatus;
    }

    /**
     * The scheme name comes from the agentNotificationSchemeName system property, or "agent" when
     * it is unset, so changing the property changes the scheme on the next call; a
     * PersistenceException is rethrown as the unchecked PersistenceRuntimeException.
     */
    @Override
    public NotificationScheme getNotificationScheme() {
        
        try {
            return NotificationSchemeFactory.getInstance().restoreForName(System.getProperty("agentNotificationSchemeName", "agent"));
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

}
