/*
 * Declares interest in distributed events whose distributedEventType field equals
 * "ScheduleDeleted", and for each one drops the schedule with the event's scheduleId from the
 * shared Scheduler; failures are logged, not rethrown.
 */
package com.torrotix.anthill3.services.scheduler;

import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class ScheduleDeletedEventListener implements EventListener {
    private final static Logger log = Logger.getLogger(ScheduleDeletedEventListener.class);

    private static final Criteria[] CRITERIA = {
        new FieldEqualsCriteria("distributedEventType", "ScheduleDeleted")
    };
    
    @Override
    public void handleEvent(Event event) {
        try {
            Long scheduleId = event.getLong("scheduleId");
            
            // Scheduler.remove does nothing for an id that was never added, and throws
            // NullPointerException for a null id, which the catch below logs.
            Scheduler.getInstance().remove(scheduleId);
        }
        catch (Exception e) {
            log.error("Error processing distributed event: " + 
                    event.getProperties().toString(), e);
        }
    }

    @Override
    public Criteria[] getCriteria() {
        // A clone is returned so callers cannot change the shared static array.
        return ObjectUtils.clone(CRITERIA);
    }

    @Override
    public String getEventType() {
        return "DistributedEvent";
    }
}
