/*
 * Lists the Rally update-status setting of a step configuration as one labelled pair, placed ahead
 * of the pairs the superclass adds.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfigDescriptor;

import java.util.List;

public class RallyUpdateIssueStatusIntegrationStepConfigDescriptor
extends ResolveIssueIntegrationStepConfigDescriptor {
    
    // --------------------------------------------------------------------------
    public RallyUpdateIssueStatusIntegrationStepConfigDescriptor(RallyUpdateIssueStatusIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
    
    /**
    * @param nameValuePairList
    */
    // --------------------------------------------------------------------------
   @Override
   protected void addStepNameValuePairs(List nameValuePairList) {
       // Both casts assume the descriptor was built with a Rally update-status configuration
       // holding the matching integration.
       RallyUpdateIssueStatusIntegrationStepConfig rallyUpdateIssueStatusIntegrationStepConfig = (RallyUpdateIssueStatusIntegrationStepConfig) stepConfig;
       RallyUpdateIssueStatusIntegration rallyUpdateIssueStatusIntegration = (RallyUpdateIssueStatusIntegration) rallyUpdateIssueStatusIntegrationStepConfig.getIntegration();

       // String.valueOf turns a null newStatus into the text "null" rather than a null value,
       // unlike the create-issue descriptor, which passes values as they are.
       nameValuePairList.add(new NameValuePair("New Status", String.valueOf(rallyUpdateIssueStatusIntegration.getNewStatus())));
       
       super.addStepNameValuePairs(nameValuePairList);
   }
}
