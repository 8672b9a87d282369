package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.services.quietperiod.QuietPeriodService;

/**
 * An object that configures how a project's quiet period works
 *
 */
public abstract class QuietPeriodConfig extends AbstractPersistentDependent {
    
    /** 
     * Returns the quiet period service associated with this configuration
     * @return the appropriate Service
     */
    public abstract QuietPeriodService getQuietPeriodService();
    
    /**
     * Creates a duplicate copy of this QuietPeriodConfig
     */
    public abstract QuietPeriodConfig duplicate();
    
    /**
     * Copies all of the common attributes to the duplicate
     * 
     * @param dupe
     */
    protected void copyCommonAttributes(QuietPeriodConfig dupe) {
    }
}
