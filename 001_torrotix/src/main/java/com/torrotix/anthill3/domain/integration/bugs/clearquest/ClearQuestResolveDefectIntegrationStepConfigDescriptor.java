/*
 * Builds the display name and value pairs that describe a ClearQuest resolve-defect step config,
 * placing the resolution ahead of the pairs contributed by the resolve-issue base descriptor.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfigDescriptor;

import java.util.List;

public class ClearQuestResolveDefectIntegrationStepConfigDescriptor extends ResolveIssueIntegrationStepConfigDescriptor {
    
    public ClearQuestResolveDefectIntegrationStepConfigDescriptor(ClearQuestResolveDefectIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

    protected void addStepNameValuePairs(List nameValuePairList) {
        // The inherited stepConfig is cast to the ClearQuest config and its integration to the
        // ClearQuest type; a descriptor built around any other integration would throw
        // ClassCastException here.
        ClearQuestResolveDefectIntegrationStepConfig clearQuestResolveDefectIntegrationStepConfig = 
            (ClearQuestResolveDefectIntegrationStepConfig) stepConfig;
        final ClearQuestResolveDefectIntegration clearQuestResolveDefectIntegration =
            (ClearQuestResolveDefectIntegration) clearQuestResolveDefectIntegrationStepConfig.getIntegration();
        
        // Start with the addition of properties unique to the 
        // ClearQuestResolveDefectIntegrationStepConfig
        nameValuePairList.add(new NameValuePair("Resolution", 
                                                clearQuestResolveDefectIntegration.getResolution()));
        
        // Do other additions using the base class's method.
        super.addStepNameValuePairs(nameValuePairList);
    }

}
