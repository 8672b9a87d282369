/*
 * Provides one shared factory that loads the stored JabberSettings singleton through the base
 * SingletonFactory.
 */
package com.torrotix.anthill3.domain.singleton.im.jabber;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class JabberSettingsFactory extends SingletonFactory {
    private static JabberSettingsFactory instance = 
        new JabberSettingsFactory();
    
    public static JabberSettingsFactory getInstance() {
        return instance;
    }
    
    protected JabberSettingsFactory() {
    }
    
    /**
     * @see com.torrotix.anthill3.domain.singleton.SingletonFactory#restore()
     */
    public JabberSettings restore() throws PersistenceException {
        // Delegates to the inherited class-keyed restore and returns the result typed as
        // JabberSettings, so callers need no cast.
        JabberSettings result = 
            restore(JabberSettings.class);
        
        return result;
    }
}
