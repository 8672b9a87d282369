/*
 * Step configuration that wraps an AccuWorkAddCommentsIntegration; duplicate yields a copy with
 * its own integration, and buildStep turns the configuration into a runnable
 * AccuWorkAddCommentsStep.
 */
package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.accuwork.AccuWorkAddCommentsStep;

public class AccuWorkAddCommentsIntegrationStepConfig
    extends AccuWorkIntegrationStepConfig {

    private static final long serialVersionUID = 1L;
    
    public AccuWorkAddCommentsIntegrationStepConfig() {
        super(new AccuWorkAddCommentsIntegration());
    }
    
    public AccuWorkAddCommentsIntegrationStepConfig(AccuWorkAddCommentsIntegration publisher) {
        super(publisher);
    }

    protected AccuWorkAddCommentsIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        AccuWorkAddCommentsIntegrationStepConfig result;
        // The integration is duplicated first so the copy does not share it; the cast throws
        // ClassCastException if the held integration is of another type.
        result = new AccuWorkAddCommentsIntegrationStepConfig((AccuWorkAddCommentsIntegration) getIntegration().duplicate());

        duplicateCommonAttributes(result);
        
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        // Unlike duplicate, the step receives the same integration instance this config holds, not
        // a copy.
        AccuWorkAddCommentsStep step = new AccuWorkAddCommentsStep(
                (AccuWorkAddCommentsIntegration) getIntegration());

        copyCommonStepAttributes(step);

        return step;
    }
}
