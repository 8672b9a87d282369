package com.torrotix.anthill3.services.event;

import java.util.EventObject;

/**
 * Listener for a particular class of Event objects that occur within the Anthill app space.
 */
public interface EventListener extends EventFilter {
    /**
     * Called on an EventService pool thread for each event that is an instance of getEventClass
     * and matches getCriteria.
     */
    public void handleEvent(EventObject event);
}
