/*
 * Abstract step configuration bound to a BugReportIntegration. Each constructor hands a null
 * publisher, the given publisher or a newness flag to IntegrationStepConfig.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.integration.IntegrationStepConfig;

public abstract class BugReportIntegrationStepConfig
    extends IntegrationStepConfig {
    public BugReportIntegrationStepConfig() {
        super(null);
    }
    
    public BugReportIntegrationStepConfig(BugReportIntegration publisher) {
        super(publisher);
    }

    protected BugReportIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
}
