/*
 * Builds the name/value pairs describing a ClearQuest log-defect step, placing Priority and
 * Severity ahead of the pairs the create-issue descriptor contributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfigDescriptor;

import java.util.List;

public class ClearQuestLogDefectIntegrationStepConfigDescriptor 
extends CreateIssueIntegrationStepConfigDescriptor {
    public ClearQuestLogDefectIntegrationStepConfigDescriptor(ClearQuestLogDefectIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
	
	@Override
	protected void addStepNameValuePairs(List nameValuePairList) {
		// Both casts rely on stepConfig holding a ClearQuestLogDefectIntegrationStepConfig with a
		// ClearQuestLogDefectIntegration. A null priority or severity is still added, as a pair
		// with a null value.
		ClearQuestLogDefectIntegrationStepConfig clearQuestLogDefectIntegrationStepConfig = (ClearQuestLogDefectIntegrationStepConfig) this.stepConfig;
		ClearQuestLogDefectIntegration clearQuestLogDefectIntegration = (ClearQuestLogDefectIntegration)clearQuestLogDefectIntegrationStepConfig.getIntegration();
		
        //insert local attributes first
        nameValuePairList.add(new NameValuePair("Priority", clearQuestLogDefectIntegration.getPriority()));
        nameValuePairList.add(new NameValuePair("Severity", clearQuestLogDefectIntegration.getSeverity()));
		
		//then the inherited ones
		super.addStepNameValuePairs(nameValuePairList);
	}
}
