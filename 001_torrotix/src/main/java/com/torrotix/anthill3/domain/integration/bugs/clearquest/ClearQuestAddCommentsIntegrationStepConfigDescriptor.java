/*
 * Describes a ClearQuest add-comments step configuration, adding nothing to the parent descriptor
 * beyond narrowing the constructor's accepted type.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfigDescriptor;

public class ClearQuestAddCommentsIntegrationStepConfigDescriptor
extends AddCommentsIntegrationStepConfigDescriptor {
    /**
     * CTOR
     */
    public ClearQuestAddCommentsIntegrationStepConfigDescriptor(ClearQuestAddCommentsIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
}
