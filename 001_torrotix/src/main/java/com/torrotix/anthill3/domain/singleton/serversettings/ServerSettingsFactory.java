/*
 * Gives access to the server settings object through one shared factory instance, created when the
 * class loads. restore() passes ServerSettings.class to the inherited generic restore and returns
 * the result typed as ServerSettings, so callers need no cast.
 */
package com.torrotix.anthill3.domain.singleton.serversettings;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

/**
 * The ServerSettingsFactory.
 */
public class ServerSettingsFactory extends SingletonFactory {
    
    /**
     * Factory method
     * @return a ServerSettingsFactory instance
     */
    public static ServerSettingsFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor
     */
    protected ServerSettingsFactory() {
    }
    
    @Override
    public ServerSettings restore() throws PersistenceException {
        ServerSettings result = restore(ServerSettings.class);
        return result;
    }
    
    private static ServerSettingsFactory instance = new ServerSettingsFactory();
}
