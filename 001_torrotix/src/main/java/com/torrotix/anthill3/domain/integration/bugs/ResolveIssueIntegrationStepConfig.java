/*
 * Abstract step configuration tied to a resolve-issue integration, which is handed to the parent
 * as given or, from the no-argument constructor, as null.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.integration.IntegrationStepConfig;

public abstract class ResolveIssueIntegrationStepConfig
extends IntegrationStepConfig {
    public ResolveIssueIntegrationStepConfig() {
        super(null);
    }
    
    public ResolveIssueIntegrationStepConfig(ResolveIssueIntegration integration) {
        super(integration);
    }
    
    protected ResolveIssueIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
}
