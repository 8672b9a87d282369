/*
 * Step-configuration base for tracker integrations whose displayed name follows the held
 * integration.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.integration.IntegrationStepConfig;

public abstract class TrackerIntegrationStepConfig
    extends IntegrationStepConfig {
    
    public TrackerIntegrationStepConfig(TrackerIntegration publisher) {
        super(publisher);
    }
    
    
    protected TrackerIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
    
    
    @Override
    public String getName() {
        String name = super.getName();
        
        // When an integration is held, its name is returned even if that name is null. The step
        // config's own name is used only when no integration is set.
        if (getIntegration() != null) {
            name = getIntegration().getName();
        }
        
        return name;
    }
}
