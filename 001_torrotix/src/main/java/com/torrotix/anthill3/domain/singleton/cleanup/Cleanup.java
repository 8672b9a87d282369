/*
 * Holds the system's single cleanup configuration: an active flag and how many days to keep
 * lockable resources, operation workflows and miscellaneous operation jobs. As a Schedulable, it
 * stores no schedule itself but finds its schedule through ScheduleFactory, and run hands this
 * object to CleanupService only while active. Each setter changes state only when the new value
 * differs and then calls setDirty, so assigning an unchanged value does not mark the singleton as
 * modified.
 */
package com.torrotix.anthill3.domain.singleton.cleanup;

import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.schedule.Schedulable;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.anthill3.domain.schedule.ScheduleFactory;
import com.torrotix.anthill3.domain.singleton.Singleton;
import com.torrotix.anthill3.services.cleanup.CleanupService;

import java.util.Map;

import org.apache.log4j.Logger;

public class Cleanup
extends Singleton
implements Schedulable, Named {
    static protected final Logger log = Logger.getLogger(Cleanup.class);
    
    private static final long serialVersionUID = 1L;
    /**
     * Accepted by every retention setter in place of a positive day count; the error messages
     * describe it as keeping records forever.
     */
    public static final int KEEP_FOREVER = -1;
    
    /**
     * These defaults hold for new objects and for any value CleanupXMLMarshaller finds missing:
     * active, 30 days for lockable resources, workflows kept forever, and 1 day for miscellaneous
     * jobs.
     */
    boolean active = true;
    int daysToKeepLockableResources = 30;
    int daysToKeepOperationWorkflows = KEEP_FOREVER;
    int daysToKeepOperationMiscJobs = 1;

    /**
     * Constructor
     */
    Cleanup() {
        // Package-private, which lets CleanupXMLMarshaller in this package create the instance it
        // fills in.
        super(false);
    }

    public Schedule getSchedule() {
        Schedule schedule = null;
        // An unsaved object gets null without querying ScheduleFactory. A lookup failure is
        // rethrown unchecked, so the getter declares no PersistenceException.
        if (!isNew()) {
            try {
                schedule = ScheduleFactory.getInstance().restoreForSchedulable(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        return schedule;
    }

    /**
     * Set the associated Schedule.
     * @param schedule the schedule to set
     */
    public void setSchedule(Schedule schedule) {
        Schedule oldSchedule = null;

        // if there's anything in the database, use it as the 'old' schedule
        try {
            // Any failure to look up a stored schedule is treated as having no previous schedule.
            oldSchedule = ScheduleFactory.getInstance().restoreForSchedulable(this);
        }
        catch (Exception e) {
            // Didn't find one
        }

        // Example: with stored schedule A, passing B detaches from A and attaches to B; passing A
        // again changes nothing; passing null only detaches from A. Each change calls setDirty.
        if (oldSchedule != null && !oldSchedule.equals(schedule)) {
            setDirty();
            oldSchedule.removeSchedulable(this);
        }

        if (schedule != null && !schedule.equals(oldSchedule)) {
            setDirty();
            schedule.addSchedulable(this);
        }
    }
    
    public void setActive(boolean active) {
        if (active != this.active) {
            setDirty();
            this.active = active;
        }
    }
    
    public boolean isActive() {
        return active;
    }

    public String getDescription() {
        return "Cleanup";
    }
    
    @Override
    public String getName() {
        return "Cleanup";
    }

    @Override
    public String toString() {
        return getName();
    }
    
    public void setName(String name) {
        //Not allowed. Only one of these can be in a system. 
    }
    
    public void setDaysToKeepLockableResources(int daysToKeepLockableResources) {
        // Accepts KEEP_FOREVER or any positive count. For example, 7 and -1 pass, while 0 and -2
        // throw IllegalArgumentException before any state changes.
        if (daysToKeepLockableResources != KEEP_FOREVER && daysToKeepLockableResources <= 0) {
            throw new IllegalArgumentException("Days to keep lockable resources should be more than 0 or equal to " + KEEP_FOREVER + " to keep forever.");
        }
        if (this.daysToKeepLockableResources != daysToKeepLockableResources) {
            setDirty();
            this.daysToKeepLockableResources = daysToKeepLockableResources;
        }
    }
    
    public int getDaysToKeepLockableResources() {
        return daysToKeepLockableResources;
    }
    
    public void setDaysToKeepOperationMiscJobs(int daysToKeepOperationMiscJobs) {
        // Same range rule as the lockable-resource setter: positive, or -1.
        if (daysToKeepOperationMiscJobs != KEEP_FOREVER && daysToKeepOperationMiscJobs <= 0) {
            throw new IllegalArgumentException("Days to keep operation miscellaneous jobs should be more than 0 or equal to " + KEEP_FOREVER + " to keep forever.");
        }
        if (this.daysToKeepOperationMiscJobs != daysToKeepOperationMiscJobs) {
            setDirty();
            this.daysToKeepOperationMiscJobs = daysToKeepOperationMiscJobs;
        }
    }

    public int getDaysToKeepOperationMiscJobs() {
        return daysToKeepOperationMiscJobs;
    }

    public void setDaysToKeepOperationWorkflows(int daysToKeepOperationWorkflows) {
        // Same range rule again; -1 is also this field's default.
        if (daysToKeepOperationWorkflows != KEEP_FOREVER && daysToKeepOperationWorkflows <= 0) {
            throw new IllegalArgumentException("Days to keep operation workflows should be more than 0 or equal to " + KEEP_FOREVER + " to keep forever.");
        }
        if (this.daysToKeepOperationWorkflows != daysToKeepOperationWorkflows) {
            setDirty();
            this.daysToKeepOperationWorkflows = daysToKeepOperationWorkflows;
        }
    }
   
    public int getDaysToKeepOperationWorkflows() {
        return daysToKeepOperationWorkflows;
    }

    
    public void prepare(Map context) {
        // does nothing
    }
    
    public void runCleanup() {
        // The whole cleanup is done by CleanupService, which receives this configuration.
        CleanupService.getInstance().runCleanup(this);
    }

    public void run() {
        // When inactive, run only logs at info level, and the schedule is left as it is.
        if (isActive()) {
            runCleanup();
        }
        else {
            log.info("Cleanup is inactive. Nothing to do.");
        }
    }
}
