/*
 * Passes notification events from the event service on to the NotificationService that created
 * this listener. The service builds one instance in its constructor and registers it when started.
 * getEventClass asks only for NotificationEvent objects, getCriteria supplies no criteria, and
 * handleEvent hands each matching event to the service's handleNotificationEvent.
 */
package com.torrotix.anthill3.services.notification;

import com.torrotix.anthill3.domain.notification.NotificationEvent;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.criteria.Criteria;

import java.util.EventObject;

/**
 * Listener for notification events
 */
public class NotificationEventListener
implements EventListener {
    
    //*************************************************************************************
    //  INTERFACE - Event Listener
    //*************************************************************************************

    /**
     * The Notification service
     */
    private final NotificationService service;
    
    
    /**
     * Constructor
     * @param service the running service
     */
    NotificationEventListener(NotificationService service) {
        // Set once here and kept for the listener's lifetime; every handled event goes to this
        // same service.
        this.service = service;
    }
    
    
    /**
     * @return the service
     */
    private NotificationService getService() {
        return service;
    }

    /**
     * 
     * @see com.torrotix.anthill3.services.event.EventListener#getEventClass()
     */
    public Class getEventClass() {
        return NotificationEvent.class;
    }

    /**
     * 
     * @see com.torrotix.anthill3.services.event.EventListener#getCriteria()
     */
    public Criteria[] getCriteria() {
        // Returns null, not an empty array, so this listener supplies no criteria of its own.
        return null;
    }

    /**
     * 
     * @see com.torrotix.anthill3.services.event.EventListener#handleEvent(
     *          java.util.EventObject)
     */
    public void handleEvent(EventObject event) {
        // The instanceof check guards the cast: any other event object delivered here is dropped
        // without error.
        if (event instanceof NotificationEvent) {
            getService().handleNotificationEvent((NotificationEvent) event);
        }
    }
}
