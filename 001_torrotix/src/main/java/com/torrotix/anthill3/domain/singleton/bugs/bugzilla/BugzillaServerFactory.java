/*
 * Eagerly created shared factory whose restore loads the persisted BugzillaServer through
 * SingletonFactory's class-based lookup.
 */
package com.torrotix.anthill3.domain.singleton.bugs.bugzilla;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class BugzillaServerFactory extends SingletonFactory {

    private static BugzillaServerFactory instance = new BugzillaServerFactory();
    
    public static BugzillaServerFactory getInstance() {
        return instance;
    }
    
    
    /**
     * Private, so getInstance hands out the only instance and no other can be created outside this
     * class.
     */
    private BugzillaServerFactory() {
        // empty
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.singleton.SingletonFactory#restore()
     */
    @Override
    public BugzillaServer restore() throws PersistenceException {
        BugzillaServer result = restore(BugzillaServer.class);
        return result;
    }
}
