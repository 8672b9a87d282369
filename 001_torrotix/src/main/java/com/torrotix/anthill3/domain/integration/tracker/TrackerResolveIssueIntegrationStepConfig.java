/*
 * Builds a runnable TrackerResolveIssueStep from its tracker integration and creates copies of
 * itself. Both buildStep and duplicate cast getIntegration() to TrackerResolveIssueIntegration, so
 * the stored integration must be of that type. Each then copies the common attributes from the
 * superclass onto the new object.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.tracker.TrackerResolveIssueStep;

public class TrackerResolveIssueIntegrationStepConfig extends TrackerIntegrationStepConfig {
    
    private static final long serialVersionUID = 1L;

    public TrackerResolveIssueIntegrationStepConfig() {
        super(new TrackerResolveIssueIntegration());
    }

    public TrackerResolveIssueIntegrationStepConfig(TrackerResolveIssueIntegration publisher) {
        super(publisher);
    }

    /**
     * Passes isNew straight to the superclass and sets no integration here.
     */
    protected TrackerResolveIssueIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        TrackerResolveIssueStep step = new TrackerResolveIssueStep((TrackerResolveIssueIntegration) getIntegration());
        
        copyCommonStepAttributes(step);
        
        return step;
    }
    
    @Override
    public StepConfig duplicate() {
        // The copy is built around the integration's duplicate() result before the common
        // attributes are copied onto it.
        TrackerResolveIssueIntegrationStepConfig result =
                new TrackerResolveIssueIntegrationStepConfig((TrackerResolveIssueIntegration) getIntegration().duplicate());

        duplicateCommonAttributes(result);

        return result;
    }
}
