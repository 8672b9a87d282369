/*
 * Binds a comments-adding tracker integration to a step configuration. buildStep wraps the held
 * integration in a TrackerAddCommentsStep and copies the shared step attributes onto it. duplicate
 * builds a new config around the integration's duplicate, then copies the config's common
 * attributes onto it.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.tracker.TrackerAddCommentsStep;

public class TrackerAddCommentsIntegrationStepConfig
    extends TrackerIntegrationStepConfig {

    private static final long serialVersionUID = 1L;
    
    
    public TrackerAddCommentsIntegrationStepConfig() {
        // The no-argument form starts with a new, empty integration.
        super(new TrackerAddCommentsIntegration());
    }

    public TrackerAddCommentsIntegrationStepConfig(
            TrackerAddCommentsIntegration publisher) {
        super(publisher);
    }
    
    
    protected TrackerAddCommentsIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }


    @Override
    public Step buildStep() {
        // The held integration must be a TrackerAddCommentsIntegration, or this cast throws
        // ClassCastException.
        TrackerAddCommentsStep step = new TrackerAddCommentsStep(
                (TrackerAddCommentsIntegration) getIntegration());
        
        copyCommonStepAttributes(step);
        
        return step;
    }


    @Override
    public StepConfig duplicate() {
        TrackerAddCommentsIntegrationStepConfig result = 
            new TrackerAddCommentsIntegrationStepConfig((TrackerAddCommentsIntegration) getIntegration().duplicate());
        
        duplicateCommonAttributes(result);
        
        return result;
    }
    

}
