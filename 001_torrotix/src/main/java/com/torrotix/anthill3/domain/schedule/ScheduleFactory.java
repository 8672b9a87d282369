package com.torrotix.anthill3.domain.schedule;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.persistence.collections.PersistentHashSet;

import java.util.Arrays;

/**
 * Singleton factory for Schedule objects in the current UnitOfWork. It also forwards store and
 * delete notifications to registered listeners.
 */
public class ScheduleFactory
extends Factory
implements PersistentFactoryEventSource {

    /** The factory singleton */
    private static ScheduleFactory instance = new ScheduleFactory();

    /**
     * @return The factory singleton
     */
    public static ScheduleFactory getInstance() {
        return instance;
    }
    
    //**********************************************************************************************
    // Instance Fields
    //********************************************************************************************** 
    // event support
    private PersistentFactoryEventSupport eventSupport =
        new PersistentFactoryEventSupport(this);

    
    /**
     * The constructor
     */
    protected ScheduleFactory() {
        // Protected, so subclasses can extend the factory; other callers use getInstance.
        super();
    }

    
    /**
     * Restore the Schedule by id.
     * 
     * @param id The id of the object to restore.
     * 
     * @return The restored object.
     */
    public Schedule restore(Long id)
    throws PersistenceException {
        // Restores from the current UnitOfWork, so the call must happen inside one.
        UnitOfWork scope = UnitOfWork.getCurrent();
        Schedule result = scope.restore(Schedule.class, id);
        
        return result;
    }
    
    /**
     * Restore all of the Schedule objects.
     * 
     * @return The array of all Schedule objects.
     */
    public Schedule[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Schedule[] result = null;
        Persistent[] temp = scope.restoreAll(Schedule.class);
        
        // Copies into a typed array and sorts by name. A single restore by id needs neither step.
        result = new Schedule[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
   
    /**
     * Restore schedule for the name
     * 
     * @param name The name to restore by
     * 
     * @return The restored schedule
     */
    public Schedule restoreForName(String name)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Lookup by name goes through the generic name delegate for the Schedule class, and its
        // result is cast to Schedule.
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(Schedule.class, name);
        return (Schedule) scope.executeDelegate(delegate);
    }
    
    /**
     * Lazy restore the schedulable handle set and assign it to the schedule.
     * 
     * @param schedule The schedule to restore for.
     */
    public void lazyRestoreSchedulableHandleSetForSchedule(Schedule schedule)
    throws PersistenceException {
        // Called from Schedule.initScheduledHandleSet. It writes the schedule's protected field
        // directly, replacing any set the schedule already had.
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestoreSchedulableHandleSetForScheduleDelegate delegate =
            new RestoreSchedulableHandleSetForScheduleDelegate(new Handle(schedule));
        
        // This unchecked cast works only because the delegate's handleResult passes the target's
        // result through unchanged.
        @SuppressWarnings("unchecked")
        PersistentHashSet<Handle> set = 
            (PersistentHashSet<Handle>) scope.executeDelegate(delegate);
        
        schedule.schedulableHandleSet = set;
    }
        
    
    /**
     * Restore the Schedule for the Schedulable object.
     * 
     * @param schedulable The Schedulable object to restore by.
     * 
     * @return The restored Schedule.
     */
    public Schedule restoreForSchedulable(Schedulable schedulable)
    throws PersistenceException {
        Schedule result = null;
        
        // A schedulable without an id returns null without a query. Only persisted schedulables
        // are looked up.
        if (schedulable.getId() != null) {
            result = restoreForSchedulable(new Handle(schedulable));
        }
        
        return result;
    }
    
    /**
     * Restore the Schedule for the Schedulable Handle.
     * 
     * @param handle The Schedulable Handle to restore by.
     * 
     * @return The restored Schedule.
     */
    public Schedule restoreForSchedulable(Handle handle)
    throws PersistenceException {
        Schedule result = null;
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Unlike the overload above, this always queries, whatever the handle refers to.
        RestoreForSchedulableDelegate delegate = new RestoreForSchedulableDelegate(handle);
        
        result = (Schedule) scope.executeDelegate(delegate);
        
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource#addPersistentFactoryEventListener(
     * com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener)
     */
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        // Listener registration and firing are delegated to eventSupport. Nothing in this class
        // fires events on its own; callers invoke the fire methods.
        eventSupport.addPersistentFactoryEventListener(listener);
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource#removePersistentFactoryEventListener(
     * com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener)
     */
    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.removePersistentFactoryEventListener(listener);
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource#firePersistentDeleted(
     * com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void firePersistentDeleted(Persistent persistent) {
        eventSupport.firePersistentDeleted(persistent);
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventSource#firePersistentStored(
     * com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void firePersistentStored(Persistent persistent) {
        eventSupport.firePersistentStored(persistent);
    }
}
