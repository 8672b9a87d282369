package com.torrotix.anthill3.domain.schedule;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;
import com.torrotix.persistence.collections.PersistentHashSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * This class represents a schedule for triggering Schedulable events. Not all fields are set, nor used, for all extensions of this class.
 * The enabled flag is used to indicate whether the schedule is currently active. An object may belong to more than one schedule.
 */
public abstract class Schedule
extends AbstractPersistent
implements LifecycleStoreRestore, LifecycleDelete {
    
    /** Logging Support */
    private static final Logger log = Logger.getLogger(Schedule.class);
    
    /** Serial version UID */
    private static final long serialVersionUID = -2056088522081434322L;
    
    /** Full name of this interface */
    public static final String INTERFACE_NAME = "Schedule";
    
    /** Full name of distributed event for Schedule stored. */
    public static final String DISTRIBUTED_EVENT_TYPE_STORED = "ScheduleStored"; 
    
    /** Full name of distributed event for Schedule deleted. */
    public static final String DISTRIBUTED_EVENT_TYPE_DELETED = "ScheduleDeleted"; 
    
    //**********************************************************************************************
    // Instance Fields
    //**********************************************************************************************
    
    /** Name of this schedule */
    private String name = null;
    
    /** Description of this schedule */
    private String description = null;

    /** Schedule enabled flag. Allows an object to enable/disable scheduled events. */
    private boolean isActive = true;

    /** The list of objects that can be activated for this schedule. */
    protected Set<Handle> schedulableHandleSet = null;

    //**********************************************************************************************
    // Constructors
    //**********************************************************************************************
    
    /**
    * Constructor.
    */
    public Schedule() {
        // The no-argument constructor makes a new schedule, so its handle set starts empty instead
        // of being restored.
        this(true);
    }
    
    /**
    * Constructor.
    */
    public Schedule(boolean isNew) {
        super(isNew);
    }

    /**
     * Set the name of the Schedule
     * 
     * @param name The name to set on the Schedule
     */
    public void setName(String name) {
        // Always marks dirty, even when the name is unchanged. setActive, by contrast, checks
        // first.
        setDirty();
        this.name = name;
    }
    
    /**
     * Get the name of the Schedule
     * 
     * @return The Schedule name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Set the Schedule description.
     * 
     * @param description The description to set
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * Get the description of the Schedule
     * 
     * @return The Schedule description.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Sets whether this Schedule is currently active or not.
     * 
     * @param isActive The active state for this Schedule.
     */
    public void setActive(boolean isActive) {
    	// Only a real change marks the schedule dirty.
    	if (this.isActive != isActive) {
    		setDirty();
    		this.isActive = isActive;
    	}
    }
    
    /**
     * Gets the current active state of this Schedule.
     * 
     * @return True if this Schedule is active, else false.
     */
    public boolean isActive() {
        return this.isActive;
    }
    
    /**
     * Initialize the schedulable handle set if necessary.
     */
    protected void initScheduledHandleSet() {
        // Every use of schedulableHandleSet must call this first. A new schedule gets an empty
        // set; a persisted one has its set assigned by the factory, and failures are rethrown
        // unchecked.
        if (schedulableHandleSet == null) {
            if (isNew()) {
                schedulableHandleSet = new PersistentHashSet<Handle>();
            }
            else {
                try {
                    ScheduleFactory.getInstance().lazyRestoreSchedulableHandleSetForSchedule(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    /**
     * Add a new Schedulable to 'this' Schedule.
     * 
     * @param schedulable The Schedulable to add.
     */
    public void addSchedulable(Schedulable schedulable) {
        // Null is rejected before any lazy loading happens.
        if (schedulable == null) {
            throw new NullPointerException("schedulable is null");
        }
        initScheduledHandleSet();
        // The schedule is marked dirty even if an equal handle is already present. The set keeps
        // only one of them.
        setDirty();
        Handle schedulableHandle = new Handle(schedulable);
        schedulableHandleSet.add(schedulableHandle);
    }
    
    /**
     * Add a new Schedulable Handle to 'this' Schedule.
     * 
     * @param schedulableHandle The Schedulable Handle to add.
     */
    public void addSchedulableHandle(Handle schedulableHandle) {
        if (schedulableHandle == null) {
            throw new NullPointerException("schedulable is null");
        }
        initScheduledHandleSet();
        setDirty();
        schedulableHandleSet.add(schedulableHandle);
    }

    /**
     * Check if the Schedule contains a Schedulable.
     * 
     * @param schedulable The Schedulable to check.
     * 
     * @return True if the Schedulable is contained by 'this' Schedule, else false.
     */
    public boolean containsSchedulable(Schedulable schedulable) {
        if (schedulable == null) {
            throw new NullPointerException("trigger is null");
        }
        initScheduledHandleSet();
        // A fresh Handle is used for the test, so membership depends on Handle equality, not
        // object identity.
        return schedulableHandleSet.contains(new Handle(schedulable));
    }

    /**
     * Remove the specified Schedulable from 'this' Schedule.
     * 
     * @param schedulable The Schedulable to remove.
     */
    public void removeSchedulable(Schedulable schedulable) {
        if (schedulable == null) {
            throw new NullPointerException("schedulable is null");
        }
        initScheduledHandleSet();
        setDirty();
        schedulableHandleSet.remove(new Handle(schedulable));
    }

    /**
     * Get a Schedulable array from the Schedule.
     * 
     * @return The array of active Schedulables.
     */    
    public Schedulable[] getSchedulableArray() {
        // Only schedulables that still dereference and report active are returned. Inactive or
        // unresolved handles stay in the set.
        initScheduledHandleSet();
        ArrayList<Schedulable> resultList = new ArrayList<Schedulable>();
        
        Iterator<Handle> itr = schedulableHandleSet.iterator();
        while (itr.hasNext()) {
            Handle schedulableHandle = itr.next();
            Schedulable schedulable = (Schedulable) schedulableHandle.dereference();
            
            if (schedulable != null && schedulable.isActive()) {
                resultList.add(schedulable);
            }
        }
        Schedulable[] result = new Schedulable[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
	/**
	 * Joins the descriptions of the active Schedulables with commas.
	 * 
	 * @return The joined descriptions, or "Nothing scheduled" if there are none.
	 */
	public String getSchedulablesDescription() {
		// Uses the same filter as getSchedulableArray. Null descriptions are skipped with no
		// separator, so "A", null, "B" gives "A, B".
		initScheduledHandleSet();
		StringBuilder sb = new StringBuilder();
		
		boolean needsSeparator = false;
		for (Iterator<Handle> itr = schedulableHandleSet.iterator(); itr.hasNext();) {
			Handle schedulableHandle = itr.next();
			Schedulable schedulable = (Schedulable) schedulableHandle.dereference();

			if (schedulable != null && schedulable.isActive()) {
				String description = schedulable.getDescription();
				if (description != null) {
					if (needsSeparator) {
						sb.append(", ");
					}
					sb.append(description);
					needsSeparator = true;
				}
			}
		}
		if (sb.length() == 0) {
			sb.append("Nothing scheduled");
		}
		return sb.toString();
	}
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#delete()
     */
    @Override
    public void delete() {
        // Only active, resolvable schedulables block deletion. A schedule holding only inactive
        // ones can still be deleted.
        if (getSchedulableArray().length > 0) {
            throw new UnableToDeleteException("Schedule '" + getName() + "' is in use by a trigger and " +
                                              "cannot be deleted.");
        }
        super.delete();
    }
    
    /**
     * Gets the next occurrence of the schedule.
     * 
     * @return The date of the next occurrence, or null if there is no next occurrence.
     */
    public abstract Date getNextOccurrence();
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleDelete#postDelete()
     */
    public void postDelete() {
        // Other listeners learn of deletes and stores through a distributed event carrying this
        // schedule's id.
        sendDistributedEvent(DISTRIBUTED_EVENT_TYPE_DELETED);
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postRestore()
     */
    public void postRestore() {
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postStore()
     */
    public void postStore() {
        sendDistributedEvent(DISTRIBUTED_EVENT_TYPE_STORED);
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#preStore()
     */
    public void preStore() {
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.LifecycleDelete#preDelete()
     */
    public void preDelete() {
    }
    
    /**
     * Send a distributed event.
     * 
     * @param eventType The type of event to send.
     */
    @SuppressWarnings("unchecked")
    private void sendDistributedEvent(String eventType) {
        // Any failure is logged and swallowed, so a store or delete never fails because the event
        // could not be sent. The exception itself is not logged.
        try {
            JSONObject json = new JSONObject();
            json.put("event_type_name", "DistributedEvent");
            json.put("distributedEventType", eventType);
            json.put("scheduleId", this.getId());
            
            Event event = new Event(json);
            
            EventService eventService = DistributedEventServiceFactory.getEventService();
            eventService.sendEvent(event);
        }
        catch (Exception e) {
            log.error("Unable to send event for Schedule change.");
        }
    }
}
