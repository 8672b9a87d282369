package com.torrotix.anthill3.services.event;

import com.torrotix.anthill3.services.event.criteria.Criteria;

/**
 * A filter for event types.  Returns an event class
 * to listen for, followed by criteria to match.
 */
public interface EventFilter {
    /**
     * @return the event class to listen for, matched using obj.isinstanceof
     */
    public Class getEventClass();
    /**
     * @return array of criteria to match.  
     */
    public Criteria[] getCriteria();
}
