/*
 * Lists the issue id pattern, change-set property and report name of the step's
 * BugReportIntegration as name-value pairs. These come before the pairs that the default
 * descriptor adds.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

public class BugReportIntegrationStepConfigDescriptor
    extends DefaultStepConfigDescriptor {
    public BugReportIntegrationStepConfigDescriptor(BugReportIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void addStepNameValuePairs(List nameValuePairList) {
        // The cast assumes the field still holds the BugReportIntegrationStepConfig given to the
        // constructor, and that its integration is a BugReportIntegration.
        BugReportIntegrationStepConfig bugReportIntegrationStepConfig = (BugReportIntegrationStepConfig) stepConfig;
        BugReportIntegration bugReportIntegration = (BugReportIntegration)bugReportIntegrationStepConfig.getIntegration();
        
        nameValuePairList.add(new NameValuePair("Issue Id Pattern", bugReportIntegration.getIssueIdPattern()));
        nameValuePairList.add(new NameValuePair("Change Set Property", bugReportIntegration.getChangeSetPropertyName()));
        nameValuePairList.add(new NameValuePair("Report Name", bugReportIntegration.getReportName()));
        
        super.addStepNameValuePairs(nameValuePairList);
    }
}
