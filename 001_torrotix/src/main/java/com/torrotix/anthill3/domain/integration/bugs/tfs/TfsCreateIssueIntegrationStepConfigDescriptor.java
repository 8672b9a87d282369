/*
 * Lists a TFS create-issue step configuration for display by adding a "Type" pair that holds the
 * integration's work-item type, before the create-issue superclass adds its own pairs.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfigDescriptor;

import java.util.List;

/**
 * The step config descriptor for the TfsCreateIssueIntegrationStepConfig.
 */
public class TfsCreateIssueIntegrationStepConfigDescriptor
        extends CreateIssueIntegrationStepConfigDescriptor {

    public TfsCreateIssueIntegrationStepConfigDescriptor(TfsCreateIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

    /**
     * @see com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfigDescriptor#addStepNameValuePairs(java.util.List)
     */
    protected void addStepNameValuePairs(List nameValuePairList) {
        TfsCreateIssueIntegrationStepConfig tfsCreateIssueIntegrationStepConfig =
                (TfsCreateIssueIntegrationStepConfig) stepConfig;
        TfsCreateIssueIntegration tfsCreateIssueIntegration =
                (TfsCreateIssueIntegration) tfsCreateIssueIntegrationStepConfig
                        .getIntegration();

        // The type is read from the integration, not the step config, and is null if it was never
        // set. Adding it before super.addStepNameValuePairs places it first in the list.
        nameValuePairList.add(new NameValuePair("Type", tfsCreateIssueIntegration.getType()));
        super.addStepNameValuePairs(nameValuePairList);
    }
}
