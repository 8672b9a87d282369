/*
 * Holds one factory instance, created when the class loads, and hands it out through getInstance.
 * restore asks the inherited SingletonFactory lookup for the TrackerServer class and returns that
 * object already typed, passing any PersistenceException through.
 */
package com.torrotix.anthill3.domain.singleton.bugs.tracker;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class TrackerServerFactory extends SingletonFactory {

    /**
     * Get the current instance.
     * 
     * @return The instance.
     */
    public static TrackerServerFactory getInstance() {
        return instance;
    }

    /**
     * Constructor
     */
    private TrackerServerFactory() {
        // Guarantee singleton.
    }

    @Override
    public TrackerServer restore() throws PersistenceException {
        // The typed return spares callers a cast from the generic restore.
        TrackerServer result = restore(TrackerServer.class);
        return result;
    }

    /** Only instance of this factory. */
    private static TrackerServerFactory instance = new TrackerServerFactory();
}
