/*
 * Reacts to "ScheduleStored" distributed events by reloading the schedule with the event's
 * scheduleId in a system-user unit of work and bringing the shared Scheduler in line with it. A
 * missing or inactive schedule is removed, and an active one is added, which replaces any adapter
 * already registered for that id. Failures are logged, not thrown.
 */
package com.torrotix.anthill3.services.scheduler;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.anthill3.domain.schedule.ScheduleFactory;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class ScheduleStoredEventListener implements EventListener {
    
    private final static Logger log = Logger.getLogger(ScheduleStoredEventListener.class);
    
    private static final Criteria[] CRITERIA = {
            new FieldEqualsCriteria("distributedEventType", "ScheduleStored")
    };

    @Override
    public void handleEvent(Event event) {
        try {
            // If creating the unit of work throws PersistenceException, the outer catch logs it
            // and there is nothing to close.
            UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
            
            try {
                Long scheduleId = event.getLong("scheduleId");
                
                ScheduleFactory factory = ScheduleFactory.getInstance();
                Schedule schedule = factory.restore(scheduleId);
                
                // Example: a schedule saved as inactive gives isActive() false, so it is removed,
                // which is a no-op if it was never scheduled.
                if (schedule == null || !schedule.isActive()) {
                    Scheduler.getInstance().remove(scheduleId);
                }
                else {
                    // add first unschedules any old adapter for this id, pausing Quartz and
                    // restarting it afterwards.
                    Scheduler.getInstance().add(schedule);
                }
            }
            catch (Exception e) {
                log.error("Error processing distributed event: " + 
                        event.getProperties().toString(), e);
            }
            finally {
                // Closed whether the event was handled or failed.
                uow.close();
            }
        }
        catch (PersistenceException e) {
            log.error("Unable to handle schedule stored event", e);
        }
    }

    @Override
    public Criteria[] getCriteria() {
        // A clone keeps callers from changing the shared static array.
        return ObjectUtils.clone(CRITERIA);
    }

    @Override
    public String getEventType() {
        return "DistributedEvent";
    }
}
