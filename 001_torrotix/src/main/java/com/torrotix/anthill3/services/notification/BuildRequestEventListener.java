/*
 * Relays build request events to the notification service. handleEvent passes only
 * BuildRequestEvent instances to handleBuildRequestEvent. getEventClass names that type and
 * getCriteria supplies none.
 */
package com.torrotix.anthill3.services.notification;

import com.torrotix.anthill3.domain.buildrequest.BuildRequestEvent;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.criteria.Criteria;

import java.util.EventObject;

class BuildRequestEventListener implements EventListener {
    
    private final NotificationService service;
    
    
    /**
     * Constructor.
     */
    BuildRequestEventListener(NotificationService service) {
        this.service = service;
    }
    

    /**
     * @see com.torrotix.anthill3.services.event.EventListener#handleEvent(java.util.EventObject)
     */
    public synchronized void handleEvent(EventObject event) {
        // handleEvent is synchronized, so events given to one instance reach the service one at a
        // time. Events of any other type are dropped silently.
        if (event instanceof BuildRequestEvent) {
            this.service.handleBuildRequestEvent((BuildRequestEvent) event);
        }
    }


    /**
     * @see com.torrotix.anthill3.services.event.EventListener#getEventClass()
     */
    public Class getEventClass() {
        return BuildRequestEvent.class;
    }

    /**
     * @see com.torrotix.anthill3.services.event.EventListener#getCriteria()
     */
    public Criteria[] getCriteria() {
        return null;
    }
}
