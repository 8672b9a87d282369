/*
 * Lists a resolve-issue step's action name and comment body as Action and Comment Body rows, taken
 * from the config's JiraResolveIssueIntegration, ahead of the rows the superclass adds.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfigDescriptor;

import java.util.List;

public class JiraResolveIssueIntegrationStepConfigDescriptor
        extends ResolveIssueIntegrationStepConfigDescriptor {

    public JiraResolveIssueIntegrationStepConfigDescriptor(
            JiraResolveIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }


    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // The cast relies on the constructor accepting only a
        // JiraResolveIssueIntegrationStepConfig, and the next cast on its integration being a
        // JiraResolveIssueIntegration.
        JiraResolveIssueIntegrationStepConfig jiraResolveIssueIntegrationStepConfig =
            (JiraResolveIssueIntegrationStepConfig) stepConfig;
        JiraResolveIssueIntegration jiraResolveIssueIntegration =
            (JiraResolveIssueIntegration) jiraResolveIssueIntegrationStepConfig.getIntegration();

        // Both rows are added even when their values are null, always in the order Action then
        // Comment Body.
        nameValuePairList.add(new NameValuePair("Action", jiraResolveIssueIntegration.getActionName()));
        nameValuePairList.add(new NameValuePair("Comment Body", jiraResolveIssueIntegration.getCommentBody()));

        super.addStepNameValuePairs(nameValuePairList);
    }
}
