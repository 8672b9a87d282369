/*
 * Fetches the event service from the Spring bean named jms-event-service on the first request,
 * then returns the cached reference.
 */
package com.torrotix.anthill3.services.distributedevents;

import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.commons.services.event.EventService;

public class DistributedEventServiceFactory {

    
    static EventService eventService;
    
    public static EventService getEventService() {
        if (eventService == null) {
            eventService = ((EventService) SpringSupport.getInstance().getBean("jms-event-service"));
        }
        
        return eventService;
    }

}
