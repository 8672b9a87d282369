/*
 * An abstract step config whose name follows its integration. getName returns the integration's
 * name whenever an integration is set, and otherwise the superclass name.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.Integration;
import com.torrotix.anthill3.domain.integration.IntegrationStepConfig;

public abstract class JiraIntegrationStepConfig
    extends IntegrationStepConfig {

    /**
     * Constructor.
     */
    public JiraIntegrationStepConfig(Integration publisher) {
        super(publisher);
    }


    protected JiraIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
    
    
    @Override
    public String getName() {
        String name = super.getName();
        
        // The superclass name is read first and only replaced here, so a config with no
        // integration falls back to it.
        if (getIntegration() != null) {
            name = getIntegration().getName();
        }
        
        return name;
    }
}
