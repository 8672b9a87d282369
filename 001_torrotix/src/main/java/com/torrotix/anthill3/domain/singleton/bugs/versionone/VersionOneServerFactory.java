/*
 * Exposes one factory instance through getInstance. restore hands the VersionOneServer class to
 * the inherited SingletonFactory lookup, so callers get the stored server already typed, with any
 * PersistenceException passed through.
 */
package com.torrotix.anthill3.domain.singleton.bugs.versionone;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class VersionOneServerFactory extends SingletonFactory {

    /**
     * Get the instance of this factory.
     */
    public static VersionOneServerFactory getInstance() {
        return instance;
    }

    @Override
    public VersionOneServer restore() throws PersistenceException {
        VersionOneServer result = restore(VersionOneServer.class);
        return result;
    }
    
    /** Only instance of this factory. */
    private static VersionOneServerFactory instance = new VersionOneServerFactory();
}
