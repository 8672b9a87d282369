/*
 * Singleton factory that restores the persisted TFS server settings as a typed TfsServer.
 */
package com.torrotix.anthill3.domain.singleton.bugs.tfs;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class TfsServerFactory extends SingletonFactory {
    /**
     * Eager single instance; the private constructor makes getInstance the only way to obtain it.
     */
    private static TfsServerFactory instance = new TfsServerFactory();
    
    public static TfsServerFactory getInstance() {
        return instance;
    }
    
    /**
     * private Constructor
     */
    private TfsServerFactory() {
        super();
    }
    
    /**
     * @return TfsServer
     * @throws PersistenceException
     * @see com.torrotix.anthill3.domain.singleton.SingletonFactory#restore()
     */
    public TfsServer restore() throws PersistenceException {
        // The class literal selects which persisted singleton the inherited restore loads.
        TfsServer result = restore(TfsServer.class);
        
        return result;
    }
}
