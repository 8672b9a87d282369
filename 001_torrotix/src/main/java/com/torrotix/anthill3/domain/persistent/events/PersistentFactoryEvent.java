package com.torrotix.anthill3.domain.persistent.events;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Persistent;

import java.util.EventObject;

/**
 * Source of the event is the Factory, available through getSource().
 */
public class PersistentFactoryEvent extends EventObject {
	private static final long serialVersionUID = 5803734917375979469L;
	/**
	 * The constructor accepts null here; only the fire methods in PersistentFactoryEventSupport
	 * reject it.
	 */
	private Persistent persistent;

    /*******************************************************************************
     * The constructor for PersistentFactoryEvent
     * @param factory the Factory that generated the event 
     * @param persistent the Persistent that is the target of the event
     *******************************************************************************/
    public PersistentFactoryEvent(Factory factory, Persistent persistent) {
        super(factory);
        this.persistent = persistent;    
    }
    
    /*******************************************************************************
     * Get the Persistent that is the target of the event
     *******************************************************************************/
    public Persistent getPersistent() {
        return persistent;
    }
    
}
