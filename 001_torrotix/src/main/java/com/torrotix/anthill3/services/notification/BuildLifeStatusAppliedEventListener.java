/*
 * Relays build-life status events to the notification service. handleEvent checks that the event
 * is a BuildLifeStatusAppliedEvent and passes it to handleBuildLifeStatusAppliedEvent, ignoring
 * any other type. getEventClass names that event type and getCriteria supplies none.
 */
package com.torrotix.anthill3.services.notification;

import com.torrotix.anthill3.domain.buildlife.BuildLifeStatusAppliedEvent;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.criteria.Criteria;

import java.util.EventObject;

class BuildLifeStatusAppliedEventListener implements EventListener {
    
    private final NotificationService service;
    
    
    /**
     * Constructor.
     * 
     */
    BuildLifeStatusAppliedEventListener(NotificationService service) {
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
        // handleEvent is synchronized, so events delivered to one listener instance reach the
        // service one at a time. Any other event type is dropped.
        if (event instanceof BuildLifeStatusAppliedEvent) {
            getService().handleBuildLifeStatusAppliedEvent((BuildLifeStatusAppliedEvent) event);
        }
    }
    

    public Criteria[] getCriteria() {
        return null;
    }


    public Class getEventClass() {
        return BuildLifeStatusAppliedEvent.class;
    }

}
