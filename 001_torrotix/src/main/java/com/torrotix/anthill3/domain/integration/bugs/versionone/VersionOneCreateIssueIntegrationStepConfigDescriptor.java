/*
 * Turns a VersionOne create-issue step configuration into labelled display pairs. It casts the
 * inherited stepConfig to the create-issue config and reads its integration. It then appends the
 * integration's team, theme and timebox before handing the list to the parent descriptor.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfigDescriptor;

import java.util.List;

public class VersionOneCreateIssueIntegrationStepConfigDescriptor extends CreateIssueIntegrationStepConfigDescriptor {

    /**
     * Constructor
     */
    public VersionOneCreateIssueIntegrationStepConfigDescriptor(VersionOneCreateIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

    protected void addStepNameValuePairs(List nameValuePairList) {
        VersionOneCreateIssueIntegrationStepConfig qualityCenterCreateIssueIntegrationStepConfig
                = (VersionOneCreateIssueIntegrationStepConfig) stepConfig;
        VersionOneCreateIssueIntegration qualityCenterCreateIssueIntegration
                = (VersionOneCreateIssueIntegration) qualityCenterCreateIssueIntegrationStepConfig.getIntegration();

        nameValuePairList.add(new NameValuePair("Team",
                qualityCenterCreateIssueIntegration.getTeam()));
        nameValuePairList.add(new NameValuePair("Theme",
                qualityCenterCreateIssueIntegration.getTheme()));
        // The timebox value is shown under the label Iteration, not Timebox.
        nameValuePairList.add(new NameValuePair("Iteration",
                qualityCenterCreateIssueIntegration.getTimebox()));

        // The parent's pairs are appended after these three, so the VersionOne fields come before
        // whatever the parent contributes.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
