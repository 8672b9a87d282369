/*
 * Abstract step configuration tied to an AddCommentsIntegration. Its constructors pass a null
 * publisher, a given publisher or a newness flag up to IntegrationStepConfig.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.integration.IntegrationStepConfig;

public abstract class AddCommentsIntegrationStepConfig
    extends IntegrationStepConfig {
    public AddCommentsIntegrationStepConfig() {
        super(null);
    }
    
    protected AddCommentsIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public AddCommentsIntegrationStepConfig(AddCommentsIntegration publisher) {
        super(publisher);
    }
}
