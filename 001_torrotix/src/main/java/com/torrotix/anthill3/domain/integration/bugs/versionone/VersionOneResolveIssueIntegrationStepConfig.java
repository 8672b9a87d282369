/*
 * A step configuration that carries a VersionOne resolve-issue integration. buildStep wraps the
 * current integration in a VersionOneResolveIssueStep and copies the common step attributes onto
 * it. duplicate builds a new config around the integration's duplicate() result, then copies the
 * common config attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.versionone.VersionOneResolveIssueStep;

public class VersionOneResolveIssueIntegrationStepConfig extends ResolveIssueIntegrationStepConfig {

    /**
     * Constructor
     */
    public VersionOneResolveIssueIntegrationStepConfig() {
        // The no-argument form starts with a new, empty integration.
        super(new VersionOneResolveIssueIntegration());
    }

    /**
     * Constructor
     */
    public VersionOneResolveIssueIntegrationStepConfig(VersionOneResolveIssueIntegration publisher) {
        super(publisher);
    }

    /**
     * Constructor
     */
    protected VersionOneResolveIssueIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }

    public Step buildStep() {
        VersionOneResolveIssueStep result = new VersionOneResolveIssueStep(
                (VersionOneResolveIssueIntegration) getIntegration());
        copyCommonStepAttributes(result);

        return result;
    }

    public StepConfig duplicate() {
        VersionOneResolveIssueIntegrationStepConfig result
                = new VersionOneResolveIssueIntegrationStepConfig(
                (VersionOneResolveIssueIntegration) getIntegration().duplicate());

        duplicateCommonAttributes(result);

        return result;
    }
}
