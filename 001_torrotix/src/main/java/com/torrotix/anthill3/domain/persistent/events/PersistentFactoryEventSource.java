package com.torrotix.anthill3.domain.persistent.events;

import com.torrotix.anthill3.domain.persistent.Persistent;

/**
 * Listener registry for stored and deleted notifications. Firing is expected to reach every
 * listener registered at that moment. In PersistentFactoryEventSupport, null listeners are ignored
 * and the same listener added twice is notified twice.
 */
public interface PersistentFactoryEventSource {

    /*******************************************************************************
     * Add a listener for persistent event notifications.
     *******************************************************************************/
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener);

    /*******************************************************************************
     * Remove a listener from persistent event notifications.
     *******************************************************************************/
    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener);
    
    /*******************************************************************************
     * Fire a persistentStored event to all registered listeners.
     *******************************************************************************/
    public void firePersistentStored(Persistent persistent);
    
    /*******************************************************************************
     * Fire a persistentDeleted event to all registered listeners.
     *******************************************************************************/
    public void firePersistentDeleted(Persistent persistent);
}
