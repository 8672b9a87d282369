/*
 * Forwards agent status changes to the notification service. The constructor hands the new
 * listener to the AgentManager singleton, so status changes arrive through statusChanged. The
 * class also implements the generic EventListener contract. Both entry points end in handleEvent,
 * which passes only AgentStatusChangeEvent instances to the service.
 */
package com.torrotix.anthill3.services.notification;

import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.agent.AgentStatusChangeListener;
import com.torrotix.anthill3.services.agent.events.AgentStatusChangeEvent;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.criteria.Criteria;

import java.util.EventObject;

/**
 * The AgentStatusChangeNotificationListener class catches events of the type AgentStatusChangeEvent
 */

public class AgentStatusChangeNotificationListener implements AgentStatusChangeListener, EventListener {
    private final NotificationService service;

    public AgentStatusChangeNotificationListener(NotificationService svc) {
        this.service = svc;
        // Registration happens inside the constructor, so building the listener is enough for it
        // to start receiving status changes.
        AgentManager.getInstance().addAgentStatusChangeListener(this);
    }

    public void statusChanged(AgentStatusChangeEvent event) {
        handleEvent(event);
    }

    public String getName() {
        return "Notification Service Listener";
    }

    public void handleEvent(EventObject evObj) {
        // Any other event type is dropped silently. Unlike the other notification listeners, this
        // method is not synchronized.
        if (evObj instanceof AgentStatusChangeEvent) {
            this.service.handleAgentStatusChangeEvent((AgentStatusChangeEvent) evObj);
        }
    }

    public Criteria[] getCriteria() {
        return null;
    }

    public Class getEventClass() {
        return AgentStatusChangeEvent.class;
    }

}
