package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.clearquest.ClearQuestResolveDefectStep;

/**
 * Step config holding a ClearQuestResolveDefectIntegration. Both buildStep and duplicate cast the
 * held integration to that type.
 */
public class ClearQuestResolveDefectIntegrationStepConfig extends ResolveIssueIntegrationStepConfig  {
    
    /**
     * Default constructor -- creates a new ClearQuestResolveDefectIntegration object.
     */
    public ClearQuestResolveDefectIntegrationStepConfig() {
        // A new default config gets its own fresh integration rather than a shared one.
        super(new ClearQuestResolveDefectIntegration());
    }
    
    /**
     * Constructor
     * @param defectIntegration
     */
    public ClearQuestResolveDefectIntegrationStepConfig(ClearQuestResolveDefectIntegration defectIntegration) {
        super(defectIntegration);
    }
    
    /**
     * Constructor
     * @param isNewDefault
     */
    protected ClearQuestResolveDefectIntegrationStepConfig(boolean isNewDefault) {
        super(isNewDefault);
    }

    
    /**
     * Builds the step associated with this step config.
     * @return the built step
     */
    public Step buildStep() {
        // This cast relies on the integration being a ClearQuestResolveDefectIntegration. The
        // public constructors ensure that, but the boolean constructor leaves the choice to the
        // superclass.
        ClearQuestResolveDefectStep step = new ClearQuestResolveDefectStep((ClearQuestResolveDefectIntegration) getIntegration());
        copyCommonStepAttributes(step);
        return step;
    }

    /**
     * Duplicates this StepConfig and its contents
     * @return the duplicated StepConfig object
     */
    public StepConfig duplicate() {
        // The integration is duplicated as well, so the copy never shares an integration instance
        // with this config.
        ClearQuestResolveDefectIntegrationStepConfig result = new ClearQuestResolveDefectIntegrationStepConfig(
                (ClearQuestResolveDefectIntegration) getIntegration().duplicate());
        duplicateCommonAttributes(result);
        return result;
    }

}
