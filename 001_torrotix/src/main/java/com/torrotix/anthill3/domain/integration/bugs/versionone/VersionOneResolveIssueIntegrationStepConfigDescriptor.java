/*
 * Turns a VersionOne resolve-issue step configuration into labelled display pairs. It reads the
 * integration of the cast stepConfig and appends its status, resolution reason and resolution
 * details. A Closing Defect pair is added only when that flag is set, and then the parent
 * descriptor appends its own pairs.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfigDescriptor;

import java.util.List;

public class VersionOneResolveIssueIntegrationStepConfigDescriptor
        extends ResolveIssueIntegrationStepConfigDescriptor {

    /**
     * Constructor
     */
    public VersionOneResolveIssueIntegrationStepConfigDescriptor(
            VersionOneResolveIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

    protected void addStepNameValuePairs(List nameValuePairList) {
        VersionOneResolveIssueIntegrationStepConfig versionOneResolveIssueIntegrationStepConfig =
            (VersionOneResolveIssueIntegrationStepConfig) stepConfig;
        VersionOneResolveIssueIntegration versionOneResolveIssueIntegration = (VersionOneResolveIssueIntegration)
            versionOneResolveIssueIntegrationStepConfig.getIntegration();

        nameValuePairList.add(new NameValuePair("Status",
                versionOneResolveIssueIntegration.getStatus()));
        nameValuePairList.add(new NameValuePair("Resolution Reason",
                versionOneResolveIssueIntegration.getResolutionReason()));
        nameValuePairList.add(new NameValuePair("Resolution Details",
                versionOneResolveIssueIntegration.getResolutionDetails()));
        // A false flag adds no pair at all rather than a Closing Defect pair of false; a true flag
        // always shows as the text true.
        if (versionOneResolveIssueIntegration.isClosingDefect()) {
            nameValuePairList.add(new NameValuePair("Closing Defect",
                    "true"));
        }

        super.addStepNameValuePairs(nameValuePairList);
    }
}
