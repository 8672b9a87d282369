/*
 * Lists a TFS resolve-issue step's settings as name/value pairs. The work item state and reason
 * from its integration are added first, and then the superclass adds its own pairs to the same
 * list.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfigDescriptor;

import java.util.List;

/**
 * The Descriptor class for the TFS Resolve Issue Integration Step Configuration.
 */
public class TfsResolveIssueIntegrationStepConfigDescriptor extends ResolveIssueIntegrationStepConfigDescriptor {

    /**
     * Constructor.
     * @param stepConfig The TFS Resolve Issue Integration Step Configuration.
     */
    public TfsResolveIssueIntegrationStepConfigDescriptor(TfsResolveIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }


    /**
     * @see com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfigDescriptor#addStepNameValuePairs(java.util.List)
     */
    protected void addStepNameValuePairs(List nameValuePairList) {
        // The constructor accepts only a TfsResolveIssueIntegrationStepConfig, and this cast
        // relies on that. The integration cast assumes the config holds a
        // TfsResolveIssueIntegration.
        TfsResolveIssueIntegrationStepConfig tfsResolveIssueIntegrationStepConfig =
                (TfsResolveIssueIntegrationStepConfig) stepConfig;
        TfsResolveIssueIntegration tfsResolveIssueIntegration =
                (TfsResolveIssueIntegration) tfsResolveIssueIntegrationStepConfig.getIntegration();

        // Values come straight from the getters, so an unset state or reason is added with a null
        // value.
        nameValuePairList.add(new NameValuePair("State",
                tfsResolveIssueIntegration.getWorkItemState()));

        nameValuePairList.add(new NameValuePair("Reson",
                tfsResolveIssueIntegration.getReason()));

        super.addStepNameValuePairs(nameValuePairList);
    }
}
