/*
 * Singleton factory for the persisted Rally server settings. It delegates to the inherited generic
 * restore and hands back the result typed as RallyServer.
 */
package com.torrotix.anthill3.domain.singleton.bugs.rally;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class RallyServerFactory extends SingletonFactory {
    /**
     * Created eagerly when the class loads, so getInstance returns this one object on every call.
     */
    private static RallyServerFactory instance = new RallyServerFactory();
    
    public static RallyServerFactory getInstance() {
        return instance;
    }
    
    /**
     * protected Constructor
     */
    protected RallyServerFactory() {
        // Protected rather than private, so subclasses can still be created.
        super();
    }
    
    /**
     * @return RallyServer
     * @throws PersistenceException
     * @see com.torrotix.anthill3.domain.singleton.SingletonFactory#restore()
     */
    public RallyServer restore() throws PersistenceException {
        // The class literal tells the inherited restore which persisted singleton type to load.
        RallyServer result = restore(RallyServer.class);
        
        return result;
    }
}
