/*
 * Provides one shared factory that loads the stored MsnSettings singleton through the base
 * SingletonFactory.
 */
package com.torrotix.anthill3.domain.singleton.im.msn;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class MsnSettingsFactory extends SingletonFactory {
    private static MsnSettingsFactory instance = 
        new MsnSettingsFactory();
    
    public static MsnSettingsFactory getInstance() {
        return instance;
    }
    
    protected MsnSettingsFactory() {
    }
    
    /**
     * @see com.torrotix.anthill3.domain.singleton.SingletonFactory#restore()
     */
    public MsnSettings restore() throws PersistenceException {
        // Delegates to the inherited class-keyed restore and returns the result typed as
        // MsnSettings, so callers need no cast.
        MsnSettings result = 
            restore(MsnSettings.class);
        
        return result;
    }
}
