/*
 * Describes a create-issue step by adding the project key, assignee, issue description and summary
 * of its CreateIssueIntegration as name-value pairs. It then calls the default descriptor, which
 * adds its own pairs after them.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

public class CreateIssueIntegrationStepConfigDescriptor
    extends DefaultStepConfigDescriptor {
    public CreateIssueIntegrationStepConfigDescriptor(CreateIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // The casts assume the step config is a CreateIssueIntegrationStepConfig whose integration
        // is a CreateIssueIntegration. A null setting goes into its pair as null.
        CreateIssueIntegrationStepConfig createIssueIntegrationStepConfig = (CreateIssueIntegrationStepConfig) stepConfig;
        CreateIssueIntegration createIssueIntegration = (CreateIssueIntegration)createIssueIntegrationStepConfig.getIntegration();
        
        nameValuePairList.add(new NameValuePair("Project Key", createIssueIntegration.getProjectKey()));
        nameValuePairList.add(new NameValuePair("Assignee", createIssueIntegration.getAssignee()));
        nameValuePairList.add(new NameValuePair("Issue Description", createIssueIntegration.getIssueDescription()));
        nameValuePairList.add(new NameValuePair("Summary", createIssueIntegration.getSummary()));

        super.addStepNameValuePairs(nameValuePairList);
    }
}
