/*
 * Provides one eagerly created factory that loads the stored AgentManagerSettings through
 * SingletonFactory's generic restore.
 */
package com.torrotix.anthill3.domain.singleton.agentmanager;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class AgentManagerSettingsFactory extends SingletonFactory {
    /**
     * Created during class initialization, so getInstance needs no locking.
     */
    private static AgentManagerSettingsFactory instance = new AgentManagerSettingsFactory();
    
    /**
     *  Returns a singleton instance.
     */
    public static AgentManagerSettingsFactory getInstance() {
        return instance;
    }
    
    
    /**
     * Protected constructor, use getInstance().
     */
    protected AgentManagerSettingsFactory() {
    }
    
    /**
     * @return the AgentManagerSettings
     * @throws PersistenceException
     */
    public AgentManagerSettings restore() throws PersistenceException {
        AgentManagerSettings result = null;
        
        // Passing the class lets the generic restore return an AgentManagerSettings without a cast
        // here; a stored object of another type fails inside that cast.
        result = restore(AgentManagerSettings.class); 
        
        return result;
    }

}
