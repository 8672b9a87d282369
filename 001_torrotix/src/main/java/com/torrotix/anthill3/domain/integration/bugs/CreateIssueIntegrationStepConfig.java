/*
 * Abstract step configuration for a CreateIssueIntegration. Its constructors pass a null
 * publisher, a given publisher or a newness flag up to IntegrationStepConfig.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.integration.IntegrationStepConfig;

public abstract class CreateIssueIntegrationStepConfig
    extends IntegrationStepConfig {
    public CreateIssueIntegrationStepConfig() {
        super(null);
    }
    
    public CreateIssueIntegrationStepConfig(CreateIssueIntegration publisher) {
        super(publisher);
    }

    protected CreateIssueIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
}
