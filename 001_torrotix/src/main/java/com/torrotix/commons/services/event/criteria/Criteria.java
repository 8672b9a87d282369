package com.torrotix.commons.services.event.criteria;

import com.torrotix.commons.services.event.Event;

/**
 * A condition an event has to meet for a listener to get it.
 */
public interface Criteria {

    boolean matches(Event event);
}
