package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.integration.Integration;
import com.torrotix.anthill3.domain.integration.IntegrationStepConfig;

/**
 * Accuwork Integration version of the Step Config
 */
public abstract class AccuWorkIntegrationStepConfig
    extends IntegrationStepConfig {

    private static final long serialVersionUID = 1L;
    
    public AccuWorkIntegrationStepConfig(Integration publisher) {
        super(publisher);
    }

    protected AccuWorkIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }

    // Uses the integration's name when an integration is set.
    public String getName() {
        // Once an integration is set, the stored name is hidden, even if the integration's name is
        // null.
        String name = super.getName();
        if (getIntegration() != null) {
            name = getIntegration().getName();
        }
        return name;
    }
}
