/*
 * Gives shared access to the stored P4WebServer settings through one factory created when the
 * class loads. restore passes the class token to the inherited restore so the result comes back
 * already typed as P4WebServer.
 */
package com.torrotix.anthill3.domain.singleton.sourceviewer.p4web;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class P4WebServerFactory extends SingletonFactory {
    private static P4WebServerFactory instance = new P4WebServerFactory();
    
    public static P4WebServerFactory getInstance() {
        return instance;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.singleton.SingletonFactory#restore()
     */
    public P4WebServer restore() throws PersistenceException {
        P4WebServer result = restore(P4WebServer.class);
        return result;
    }
}
