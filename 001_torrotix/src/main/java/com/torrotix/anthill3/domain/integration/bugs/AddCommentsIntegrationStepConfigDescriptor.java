/*
 * Describes an add-comments step by adding the issue id pattern, change-set property and
 * additional comment of its AddCommentsIntegration as name-value pairs. It then lets the default
 * descriptor append its own pairs after these three.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;
import com.torrotix.anthill3.domain.step.StepConfig;

import java.util.List;

public class AddCommentsIntegrationStepConfigDescriptor
    extends DefaultStepConfigDescriptor {
    public AddCommentsIntegrationStepConfigDescriptor(StepConfig stepConfig) {
        super(stepConfig);
    }

    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // Both casts assume the step config is an AddCommentsIntegrationStepConfig whose
        // integration is an AddCommentsIntegration; anything else throws ClassCastException.
        AddCommentsIntegrationStepConfig addCommentsIntegrationStepConfig = (AddCommentsIntegrationStepConfig) stepConfig;
        AddCommentsIntegration addCommentsIntegration = (AddCommentsIntegration)addCommentsIntegrationStepConfig.getIntegration();
        
        nameValuePairList.add(new NameValuePair("Issue Id Pattern", addCommentsIntegration.getIssueIdPattern()));
        nameValuePairList.add(new NameValuePair("Change Set Property", addCommentsIntegration.getChangeSetPropertyName()));
        nameValuePairList.add(new NameValuePair("Additional Comment", addCommentsIntegration.getAdditionalComment()));
        
        super.addStepNameValuePairs(nameValuePairList);
    }
}
