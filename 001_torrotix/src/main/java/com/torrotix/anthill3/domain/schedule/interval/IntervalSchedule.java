/*
 * Holds the settings of a repeating schedule, namely an interval count of at least one and an
 * hours-and-minutes start time, and reports when the schedule next fires. Both setters check their
 * input, call setDirty and throw AnthillException on bad values. getNextOccurrence looks for a
 * Quartz trigger in the default group under a name built from the schedule's name and id. It
 * returns a date only when a trigger was registered under that same name.
 */
package com.torrotix.anthill3.domain.schedule.interval;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.schedule.Schedule;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.Trigger;

public class IntervalSchedule extends Schedule {
    private static Logger log = Logger.getLogger(IntervalSchedule.class);
    
    /*-------------------------------------------------------------
     * Class Constants
     *-------------------------------------------------------------*/
    private static final long serialVersionUID = -3005722169363068702L;
    
    /**
     * Smallest value setBuildInterval accepts, so 0 or any negative number is rejected.
     */
    public static final int MIN_INTERVAL_TIME = 1;
    
    /*-------------------------------------------------------------
     * Member Variables
     *-------------------------------------------------------------*/
    protected int buildInterval = 1;
    /**
     * Kept exactly as it was passed to setStartTime once it parses as hours 0..23 and minutes
     * 0..59, so spaces around the numbers are kept; it stays null until set.
     */
    protected String startTime = null;
    
    /*-------------------------------------------------------------
     * Constructor
     *-------------------------------------------------------------*/

    /**
     *  Create a new interval schedule.
     */
    public IntervalSchedule() {
        super();
    }
    
    /**
     *  Create a new interval schedule.
     */
    public IntervalSchedule(boolean isNew) {
        super(isNew);
    }


    /*-------------------------------------------------------------
     * Accessor Methods
     *-------------------------------------------------------------*/
    public int getBuildInterval() {
        return buildInterval;
    }
    
    public void setBuildInterval(int buildInterval) throws AnthillException {
        this.setDirty();
        // Values below MIN_INTERVAL_TIME throw, e.g. 0, and buildInterval keeps its old value.
        if (buildInterval < MIN_INTERVAL_TIME) {
            throw new AnthillException("Build Interval is invalid. " +
                                       "It must be greater than or " + 
                                       "equal to " + MIN_INTERVAL_TIME);
        }
        this.buildInterval = buildInterval;
    }
    
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) throws AnthillException {
        int colonIndex = -1;
        int hours = -1;
        int minutes = -1;
        String hoursString = null;
        String minutesString = null;
        
        // Splits at the first colon and trims each side, e.g. " 7:30 " gives hours "7" and minutes
        // "30"; with no colon both strings stay null, so parseInt fails and that failure is
        // caught.
        if (startTime != null) {
            colonIndex = startTime.indexOf(':');
            if (colonIndex != -1) {
                hoursString = StringUtils.trimToNull(startTime.substring(0, colonIndex));
                minutesString = StringUtils.trimToNull(startTime.substring(colonIndex + 1));
            }
            // A failed parse leaves the value at -1, and a failed hours parse skips the minutes
            // parse, e.g. "ab:30" leaves both at -1 and is reported by the hours range check,
            // while "7:30:15" fails only on minutes "30:15".
            try {
                hours = Integer.parseInt(hoursString);
                minutes = Integer.parseInt(minutesString);
            }
            catch (NumberFormatException nfe) {
                // Do nothing. Exceptions handled below
            }
        }
        
        // The checks run in this order so the message names the first problem: null input or no
        // colon, then an empty side such as "12:", then the hour range, then the minute range.
        if (colonIndex < 0) {
            throw new AnthillException("Start time not understood "
                                        + "(colon missing or in wrong place");
        }
        if (hoursString == null || minutesString == null) {
            throw new AnthillException("Start time not understood "
                                        + "(unable to find hours or minutes)");
        }
       
        if ((hours < 0) || (hours > 23)) {
            throw new AnthillException("Start time not understood (hours outside 0..23 range)");
        }
        
        if ((minutes < 0) || (minutes > 59)) {
            throw new AnthillException("Start time not understood (minutes outside 0..59 range)");
        }
        
        // Reached only when every check passed, so a rejected time neither marks the object dirty
        // nor replaces the stored value.
        this.setDirty();
        this.startTime = startTime;
    }


    
    
    /*-------------------------------------------------------------
     * Java Methods
     *-------------------------------------------------------------*/

    /**
     *  Return a string representation of this object.
     */
    public String toString() {
        String result = getClass().getName() + " {";
        result += "\n  id:            " + getId();
        result += "\n  version:       " + getVer();
        result += "\n  name:          " + getName();
        result += "\n  description:   " + getDescription();
        result += "\n  buildInterval: " + getBuildInterval();
        result += "\n  startTime:     " + getStartTime();
        result += "\n}";
        return result;
    }
    
    /**
     * E.g. name "Nightly" with id 42 gives "Nightly-Trigger-42"; getNextOccurrence uses this name
     * together with getTriggerGroup to find the Quartz trigger.
     */
    protected String getTriggerName() {
        return getName() + "-Trigger-" + this.getId();
    }
    
    protected String getTriggerGroup() {
        return Scheduler.DEFAULT_GROUP;
    }
    
    protected String getJobName() {
        return getName() + "-Job-" + this.getId();
    }
    
    @Override
    public Date getNextOccurrence() {
        Date nextOccurrence = null;
        
        try {
            // The service's implementation is cast to the Quartz Scheduler; a failed cast or
            // lookup is caught below.
            Scheduler quartzScheduler = (Scheduler) com.torrotix.anthill3.services.scheduler.Scheduler.getInstance().getImplementation();
            Trigger trigger = quartzScheduler.getTrigger(getTriggerName(), getTriggerGroup());
        
            if (trigger != null) {
                nextOccurrence = trigger.getNextFireTime();
            }
        }
        catch (Exception e) {
            // Any failure is logged at debug level only, and null is returned, the same as when no
            // trigger exists.
            log.debug("Error occurred retrieving next occurrence of schedule", e);
        }
        
        return nextOccurrence;
    }
}
