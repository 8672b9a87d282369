/*
 * Registers, or re-registers, a trigger on this node when a distributed EventTriggerStored event
 * arrives carrying its id. The trigger is restored from persistence as the system user and handed
 * to the trigger service. The service's registerEventTrigger first drops any earlier registration
 * with the same id, then builds a new listener from the trigger's event script.
 */
package com.torrotix.anthill3.services.trigger;

import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.trigger.TriggerFactory;
import com.torrotix.anthill3.domain.trigger.event.EventTrigger;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class EventTriggerStoredEventListener
    implements EventListener {
    
    private static final Logger log =
        Logger.getLogger(EventTriggerStoredEventListener.class);
    
    private static final Criteria[] CRITERIA = {
        new FieldEqualsCriteria("distributedEventType", "EventTriggerStored")
    };

    /**
     * Constructor.
     */
    public EventTriggerStoredEventListener() {
        super();
    }

    /**
     * @see com.torrotix.commons.services.event.EventListener#handleEvent(com.torrotix.commons.services.event.Event)
     */
    public void handleEvent(Event event) {
        try {
            Long triggerId = event.getLong("triggerId");
            // Restoring the trigger needs a unit of work, which the finally block closes whether
            // the restore and registration succeed or fail.
            UnitOfWork uow =
                UnitOfWork.create(UserFactory.getSystemUser());
            try {
                EventTrigger trigger =
                    (EventTrigger) TriggerFactory.getInstance().restore(triggerId);
                
                // A null restore result is skipped, so no listener is built for it.
                if (trigger != null) {
                    EventTriggerService.getInstance().registerEventTrigger(trigger);
                }
            } finally {
                uow.close();
            }
        } catch (Exception e) {
            // Script compile or evaluation errors thrown during registration also end up here and
            // are only logged.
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
        // Returns a shallow copy, so callers cannot replace entries in the shared static array.
        return ObjectUtils.clone(CRITERIA);
    }
}
