/*
 * Gives access to the Maven settings object through one shared factory instance, created eagerly
 * when the class loads. restore() passes MavenSettings.class to the inherited generic restore and
 * returns the result with the narrower MavenSettings type.
 */
package com.torrotix.anthill3.domain.singleton.maven;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

/**
 * The MavenSettingsFactory.
 */
public class MavenSettingsFactory extends SingletonFactory {
    
    /**
     * Factory method
     * @return a MavenSettingsFactory instance
     */
    public static MavenSettingsFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor
     */
    protected MavenSettingsFactory() {
    }
    
    @Override
    public MavenSettings restore() throws PersistenceException {
        MavenSettings result = restore(MavenSettings.class);
        return result;
    }
    
    private static MavenSettingsFactory instance = new MavenSettingsFactory();
}
