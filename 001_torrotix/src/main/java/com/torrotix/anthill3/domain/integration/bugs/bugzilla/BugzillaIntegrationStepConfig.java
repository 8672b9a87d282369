package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.integration.Integration;
import com.torrotix.anthill3.domain.integration.IntegrationStepConfig;

/**
 * Bugzilla Integration version of the Step Config
 */
public abstract class BugzillaIntegrationStepConfig
    extends IntegrationStepConfig {

    private static final long serialVersionUID = 1L;

    public BugzillaIntegrationStepConfig(Integration publisher) {
        super(publisher);
    }

    protected BugzillaIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }

    // Uses the integration's name when an integration is set.
    public String getName() {
        String name = super.getName();
        if (getIntegration() != null) {
            name = getIntegration().getName();
        }
        return name;
    }
}
