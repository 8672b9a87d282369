/*
 * Lists the Rally create-issue settings of a step configuration as labelled name/value pairs.
 * addStepNameValuePairs reads the integration from the step configuration and adds its seven Rally
 * fields. It then lets the superclass append its own pairs, so the Rally entries come first in the
 * list.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfigDescriptor;

import java.util.List;

public class RallyCreateIssueIntegrationStepConfigDescriptor
extends CreateIssueIntegrationStepConfigDescriptor {
    
    // --------------------------------------------------------------------------
    public RallyCreateIssueIntegrationStepConfigDescriptor(RallyCreateIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
    
    /**
    * @param nameValuePairList
    */
    // --------------------------------------------------------------------------
   @Override
   protected void addStepNameValuePairs(List nameValuePairList) {
       RallyCreateIssueIntegrationStepConfig rallyCreateIssueIntegrationStepConfig = (RallyCreateIssueIntegrationStepConfig) stepConfig;
       // Both casts throw ClassCastException if stepConfig or its integration is of another type;
       // the constructor accepts only a RallyCreateIssueIntegrationStepConfig.
       RallyCreateIssueIntegration rallyCreateIssueIntegration = (RallyCreateIssueIntegration) rallyCreateIssueIntegrationStepConfig.getIntegration();

       // Values go in exactly as returned, so an unset field yields a pair with a null value;
       // labels differ from field names, for example "State" shows defectState.
       nameValuePairList.add(new NameValuePair("Environment", rallyCreateIssueIntegration.getEnvironment()));
       nameValuePairList.add(new NameValuePair("Requirement", rallyCreateIssueIntegration.getRequirementKey()));
       nameValuePairList.add(new NameValuePair("Severity", rallyCreateIssueIntegration.getSeverityId()));
       nameValuePairList.add(new NameValuePair("Priority", rallyCreateIssueIntegration.getPriorityId()));
       nameValuePairList.add(new NameValuePair("Submitted By", rallyCreateIssueIntegration.getSubmittedBy()));
       nameValuePairList.add(new NameValuePair("State", rallyCreateIssueIntegration.getDefectState()));
       nameValuePairList.add(new NameValuePair("Found In Build", rallyCreateIssueIntegration.getFoundInBuild()));
       
       super.addStepNameValuePairs(nameValuePairList);
   }
}
