package com.torrotix.commons.services.event;

import com.torrotix.commons.services.event.criteria.Criteria;

/**
 * Receives the events of one type that meet all of its criteria.
 */
public interface EventListener {

    void handleEvent(Event event);

    Criteria[] getCriteria();

    String getEventType();
}
