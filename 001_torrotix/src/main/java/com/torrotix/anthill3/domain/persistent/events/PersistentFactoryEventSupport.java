package com.torrotix.anthill3.domain.persistent.events;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Persistent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Delivers events synchronously on the calling thread, in the order listeners were added.
 */
public class PersistentFactoryEventSupport implements PersistentFactoryEventSource {
    private static final Logger log = Logger.getLogger(PersistentFactoryEventSupport.class.getName());
    private Factory factory = null;
    private List<PersistentFactoryEventListener> listenerList;
    
    /*******************************************************************************
     * The constructor for PersistentFactoryEventSupport
     * @preconditions non-null factory
     *******************************************************************************/
    public PersistentFactoryEventSupport(Factory factory) {
        if (factory == null) {
            throw new NullPointerException("factory is null");
        }
        this.factory = factory;
        // A synchronized list lets add and remove run while another thread is firing.
        this.listenerList = Collections.synchronizedList(new ArrayList<PersistentFactoryEventListener>());
    }

    /*******************************************************************************
     * Add a listener for persistent event notifications.
     *******************************************************************************/
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        // Null is ignored. Duplicates are kept, and remove drops only the first occurrence.
        if (listener != null) {
            listenerList.add(listener);
            log.debug("Listener added: " + listener);
        }
    }

    /*******************************************************************************
     * Remove a listener from persistent event notifications.
     *******************************************************************************/
    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        if (listener != null) {
            listenerList.remove(listener);
            log.debug("Listener removed: " + listener);
        }
    }
    
    /*******************************************************************************
     * Fire a persistentStored event to all registered listeners in the order
     * of their addition.
     *******************************************************************************/
    public void firePersistentStored(Persistent persistent) {
        if (persistent == null) {
            throw new NullPointerException("schedule is null");
        }
        
        // Make the event.
        PersistentFactoryEvent event = new PersistentFactoryEvent(factory, persistent);        
        
        // Get the listeners.
        PersistentFactoryEventListener[] pfelArray;
        // Iterating a synchronized list needs its lock, so the listeners are copied under it and
        // called outside it. A listener may then add or remove listeners during dispatch; the
        // change applies from the next event.
        synchronized(listenerList) {
            pfelArray = new PersistentFactoryEventListener[listenerList.size()];
            listenerList.toArray(pfelArray);
        }

        // Fire to the listeners.
		for (int i = 0; i < pfelArray.length; i++) {
            // A listener's exception is logged and swallowed, so later listeners still run and the
            // caller never sees it. Errors are not caught.
            try {
    			log.debug("Firing persistentStored event");
                pfelArray[i].persistentStored(event);
            }
            catch (Exception e) {
                log.error("listener threw exception on persistentStored event", e);
            }
		}
    }
    
    /*******************************************************************************
     * Fire a persistentDeleted event to all registered listeners in the order
     * of their addition.
     *******************************************************************************/
    public void firePersistentDeleted(Persistent persistent) {
        if (persistent == null) {
            throw new NullPointerException("persistent is null");
        }
        
        // Make the event.
        PersistentFactoryEvent event = new PersistentFactoryEvent(factory, persistent);        
        
        // Get the listeners.
        PersistentFactoryEventListener[] pfelArray;
        synchronized(listenerList) {
            pfelArray = new PersistentFactoryEventListener[listenerList.size()];
            listenerList.toArray(pfelArray);
        }

        // Fire to the listeners.
		for (int i = 0; i < pfelArray.length; i++) {
            try {
    			log.debug("Firing persistentDeleted event");
                pfelArray[i].persistentDeleted(event);
            }
            catch (Exception e) {
                log.error("listener threw exception on persistentDeleted event", e);
            }
        }
    }
    
    /*******************************************************************************
     * Check if there are any listeners for events.  This method can be useful when
     * an object has been modified and would like to know if there are any listeners
     * which should be notified of the data change.
     * 
     * @return true if there is at least one listener; false otherwise
     *******************************************************************************/
    public boolean hasListeners() {
    	// The answer can be stale by the time the caller acts on it.
    	return !listenerList.isEmpty();
    }
}
