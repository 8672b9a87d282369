package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;

/**
 * The static <code>ServerSettingsLookup</code> utility provides methods for
 * accessing the ServerSettings.
 */
public final class ServerSettingsLookup {
    
    /**
     * Get the current server settings.
     * 
     * @return The server settings.
     */
    public static ServerSettings getCurrent() {
        // Settings are restored on every call, with no caching here. The checked
        // PersistenceException is wrapped in PersistenceRuntimeException, so this method declares
        // none.
        try {
            return ServerSettingsFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    private ServerSettingsLookup() {
    }
}
