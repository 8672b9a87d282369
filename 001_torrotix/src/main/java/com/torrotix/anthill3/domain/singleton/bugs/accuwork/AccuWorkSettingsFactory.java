/*
 * Gives one shared factory whose restore loads the persisted AccuWorkSettings through the generic
 * SingletonFactory lookup and returns it already typed.
 */
package com.torrotix.anthill3.domain.singleton.bugs.accuwork;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class AccuWorkSettingsFactory extends SingletonFactory {
    private static AccuWorkSettingsFactory instance = new AccuWorkSettingsFactory();
    
    public static AccuWorkSettingsFactory getInstance() {
        return instance;
    }
    
    /**
     * Protected, so callers normally go through getInstance while subclasses can still extend it.
     */
    protected AccuWorkSettingsFactory() {
        // empty
    }
    
    /**
     * @see com.torrotix.anthill3.domain.singleton.SingletonFactory#restore()
     */
    @Override
    public AccuWorkSettings restore() throws PersistenceException {
        return restore(AccuWorkSettings.class);
    }
}
