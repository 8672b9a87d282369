package com.torrotix.anthill3.domain.singleton.cleanup;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

/**
 * The manager for Cleanup singleton object.
 */
public class CleanupFactory
extends SingletonFactory {
    /**
     * Created eagerly; the protected constructor limits creation to this class, its package and
     * subclasses.
     */
    private static CleanupFactory instance = new CleanupFactory();
    
    /**
     * Get the instance of this factory.
     */
    public static CleanupFactory getInstance() {
        return instance;
    }

    /**
     * Constructor
     */
    protected CleanupFactory() {
        // Guarantee singleton
    }
    
    @Override
    public Cleanup restore()
    throws PersistenceException {
        // Loads the stored Cleanup; the cast expects the object restored for Cleanup.class to be a
        // Cleanup.
        return restore(Cleanup.class);
    }
}
