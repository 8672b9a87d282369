/*
 * Reacts to distributed events announcing that an event script was stored. It reloads that script
 * as the system user and asks the trigger service to re-register every trigger bound to it. The
 * event service is expected to use getEventType and getCriteria so that only matching
 * DistributedEvent instances reach handleEvent.
 */
package com.torrotix.anthill3.services.trigger;

import com.torrotix.anthill3.domain.eventscript.Script;
import com.torrotix.anthill3.domain.eventscript.ScriptFactory;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class EventScriptStoredEventListener 
        implements EventListener {
    
    private static final Logger log =
        Logger.getLogger(EventScriptStoredEventListener.class);
    
    private static final Criteria[] CRITERIA = {
        new FieldEqualsCriteria("distributedEventType", "EventScriptStored")
    };
    
    /**
     * Constructor.
     */
    public EventScriptStoredEventListener() {
        super();
    }

    /**
     * @see com.torrotix.commons.services.event.EventListener#handleEvent(com.torrotix.commons.services.event.Event)
     */
    public void handleEvent(Event event) {
        // Any failure is logged together with the event's properties and swallowed, so it never
        // reaches the caller of handleEvent.
        try {
            Long scriptId = event.getLong("scriptId");
            // The unit of work gives the restore and the re-registration a persistence context as
            // the system user, and the finally block closes it even if either step throws.
            UnitOfWork uow =
                UnitOfWork.create(UserFactory.getSystemUser());
            try {
                Script script =
                    ScriptFactory.getInstance().restore(scriptId);
                
                EventTriggerService.getInstance().updateEventTriggersWithScript(script);
            } finally {
                uow.close();
            }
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
        // Returns a shallow copy, so a caller cannot replace entries in the shared static array.
        return ObjectUtils.clone(CRITERIA);
    }
}
