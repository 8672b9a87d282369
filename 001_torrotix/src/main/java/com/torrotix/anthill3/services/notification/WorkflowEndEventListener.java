/*
 * Relays workflow end events to the notification service. handleEvent checks that the event is a
 * WorkflowEndEvent and passes it to handleWorkflowEndEvent, ignoring every other type.
 * getEventClass names WorkflowEndEvent and getCriteria supplies none.
 */
package com.torrotix.anthill3.services.notification;

import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.criteria.Criteria;

import java.util.EventObject;

class WorkflowEndEventListener implements EventListener {
    
    private final NotificationService service;
    
    
    /**
     * Constructor.
     * 
     */
    WorkflowEndEventListener(NotificationService service) {
        this.service = service;
    }
    
    
    /**
     * get the Service
     * 
     * @return Returns the Service.
     */
    private NotificationService getService() {
        return this.service;
    }
    
    
    /**
     * @see com.torrotix.anthill3.services.event.EventListener#handleEvent(java.util.EventObject)
     */
    public synchronized void handleEvent(EventObject event) {
        // handleEvent is synchronized, so concurrent deliveries to one listener instance reach the
        // service one after another. Any event that is not a WorkflowEndEvent is dropped silently.
        if (event instanceof WorkflowEndEvent) {
            getService().handleWorkflowEndEvent((WorkflowEndEvent) event);
        }
    }


    /**
     * @see com.torrotix.anthill3.services.event.EventListener#getEventClass()
     */
    public Class getEventClass() {
        return WorkflowEndEvent.class;
    }
    

    /**
     * @see com.torrotix.anthill3.services.event.EventListener#getCriteria()
     */
    public Criteria[] getCriteria() {
        return null;
    }
}
