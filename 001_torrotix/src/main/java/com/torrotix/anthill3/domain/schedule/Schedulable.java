package com.torrotix.anthill3.domain.schedule;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;

import java.util.Map;

/**
 * This defines the interface for any object that can be scheduled by a trigger.
 */
public interface Schedulable extends Runnable, Persistent {
    /**
     * Sets the schedule for this object.
     * 
     * @param sched The new Schedule to assign to this Schedulable.
     */
    public void setSchedule(Schedule sched)
    throws PersistenceException;

    /**
     * Gets the schedule for this object.
     * 
     * @return The Schedule for this Schedulable, or null if the Schedulable 
     *         does not have a Schedule assigned.
     */
    public Schedule getSchedule()
    throws PersistenceException;
    
    /**
     * Gets a description of this Schedulable.
     * @return schedulable description
     */
    public String getDescription();
    
    /**
     * Prepares for execution retrying
     * @param config - values to set configuration and override previous values
     */
    public void prepare(Map config);
    
    /**
     * @return true if the schedulable is active
     */
    public boolean isActive();
}
