/*
 * Adds an Environment row to the create-issue step description. The value is read from the
 * config's JiraCreateIssueIntegration before the superclass appends its own rows.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfigDescriptor;

import java.util.List;

public class JiraCreateIssueIntegrationStepConfigDescriptor
        extends CreateIssueIntegrationStepConfigDescriptor {
    
    /**
     * Constructor
     */
    public JiraCreateIssueIntegrationStepConfigDescriptor(
            JiraCreateIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
    
    
    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // Both casts rely on the descriptor being built from a
        // JiraCreateIssueIntegrationStepConfig, which the constructor requires, and on that config
        // holding a JiraCreateIssueIntegration.
        JiraCreateIssueIntegrationStepConfig jiraCreateIssueIntegrationStepConfig =
            (JiraCreateIssueIntegrationStepConfig) stepConfig;
        JiraCreateIssueIntegration jiraCreateIssueIntegration =
            (JiraCreateIssueIntegration) jiraCreateIssueIntegrationStepConfig.getIntegration();
        
        nameValuePairList.add(new NameValuePair("Environment", jiraCreateIssueIntegration.getEnvironment()));
        
        // Runs after the add, so Environment comes first in the list; a null environment is still
        // added as a pair.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
