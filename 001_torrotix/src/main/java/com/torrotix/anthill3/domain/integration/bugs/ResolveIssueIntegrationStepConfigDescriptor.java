/*
 * Builds the name-value pairs shown for a resolve-issue step, taken from the settings of the
 * integration the step config holds.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

/**
 * Descriptor for resolve issue integration step configs. This descriptor displays the
 * issue properties of the configured integration as well as the default step properties.
 */
public class ResolveIssueIntegrationStepConfigDescriptor
extends DefaultStepConfigDescriptor {
    public ResolveIssueIntegrationStepConfigDescriptor(ResolveIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
    
    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // Both casts assume the step config and its integration are resolve-issue types; a config
        // whose integration is null makes the getter calls below throw NullPointerException.
        ResolveIssueIntegrationStepConfig resolveIssueIntegrationStepConfig = 
            (ResolveIssueIntegrationStepConfig) stepConfig;
        ResolveIssueIntegration resolveIssueIntegration = 
            (ResolveIssueIntegration) resolveIssueIntegrationStepConfig.getIntegration();

        nameValuePairList.add(new NameValuePair(
            "Issue Key", 
            resolveIssueIntegration.getIssueKey()));
        
        nameValuePairList.add(new NameValuePair(
            "Issue Id Pattern", 
            resolveIssueIntegration.getIssueIdPattern()));
        
        nameValuePairList.add(new NameValuePair(
            "Change Set Property", 
            resolveIssueIntegration.getChangeSetPropertyName()));

        // Called last, so the three issue rows come before the default step rows in the list.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
