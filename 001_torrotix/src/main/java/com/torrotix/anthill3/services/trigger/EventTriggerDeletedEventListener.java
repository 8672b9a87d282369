/*
 * Removes a trigger from the in-process trigger service when a distributed EventTriggerDeleted
 * event names its id, so that this node stops listening for that trigger.
 */
package com.torrotix.anthill3.services.trigger;

import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class EventTriggerDeletedEventListener
    implements EventListener {
    
    private static final Logger log =
        Logger.getLogger(EventTriggerDeletedEventListener.class);
    
    private static final Criteria[] CRITERIA = {
        new FieldEqualsCriteria("distributedEventType", "EventTriggerDeleted")
    };

    /**
     * Constructor.
     */
    public EventTriggerDeletedEventListener() {
        super();
    }

    /**
     * @see com.torrotix.commons.services.event.EventListener#handleEvent(com.torrotix.commons.services.event.Event)
     */
    public void handleEvent(Event event) {
        // Errors are logged with the event properties and are not rethrown, so they do not reach
        // the caller.
        try {
            Long triggerId = event.getLong("triggerId");
            // No unit of work is opened here, because removeEventTrigger only updates the
            // service's in-memory maps and its event service registrations.
            EventTriggerService.getInstance().removeEventTrigger(triggerId);
        } catch (Exception e) {
            log.error("Error processing distributed event: "
                + event.getProperties().toString(), e);
        }
    }

    /**
     * @see com.torrotix.commons.services.event.EventListener#getEventType()
     */
    public String getEventType() {
        return "DistributedEvent";
    }

    /**
     * @see com.torrotix.commons.services.event.EventListener#getCriteria()
     */
    public Criteria[] getCriteria() {
        // Returns a shallow copy, so callers cannot alter the shared static criteria array.
        return ObjectUtils.clone(CRITERIA);
    }
}
