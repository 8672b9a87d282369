/*
 * Supplies the agent-status-change event's data to each notification step. After the base class
 * adds the event and its source, it adds the agent under "agent" and the status the agent changed
 * to under "newStatus". No lookup context is built here, so the base default of null is bound
 * while the step runs.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.services.agent.AgentStatus;
import com.torrotix.anthill3.services.agent.events.AgentStatusChangeEvent;

import org.apache.log4j.Logger;

/**
 * Handle the AgentStatusChange notification event.
 */
public class NotificationAgentStatusChangeEventJobDelegate
        extends NotificationEventJobDelegate<AgentStatusChangeEvent> {

    private static Logger log = Logger.getLogger(NotificationAgentStatusChangeEventJobDelegate.class);
    
    
    /**
     * Constructor
     */
    public NotificationAgentStatusChangeEventJobDelegate(
            NotificationScheme scheme,
            AgentStatusChangeEvent event) {
        super(scheme, event);
    }
    
    @Override
    protected void setStepContextProperties(
            NotificationSchemeWhoWhenStep notifyStep,
            AgentStatusChangeEvent pEvent) {
        super.setStepContextProperties(notifyStep, pEvent);
        
        Agent agent = this.getEvent().getSource();
        AgentStatus newStatus = this.getEvent().getNewStatus();
        
        notifyStep.setContextProperty("agent", agent);
        notifyStep.setContextProperty("newStatus", newStatus);
    }
    
}
