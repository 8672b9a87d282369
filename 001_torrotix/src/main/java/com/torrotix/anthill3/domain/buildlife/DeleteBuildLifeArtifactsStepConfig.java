/*
 * Step configuration for deleting a build life's artifacts. It has no settings of its own, so
 * building the step and duplicating the configuration only copy the attributes that every
 * StepConfig shares.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.archive.DeleteBuildLifeArtifactsStep;

public class DeleteBuildLifeArtifactsStepConfig extends StepConfig {
    private static final long serialVersionUID = 1L;
    
    public DeleteBuildLifeArtifactsStepConfig() {
        super(null);
    }

    protected DeleteBuildLifeArtifactsStepConfig(boolean isNew) {
        super(isNew);
    }

    
    @Override
    public Step buildStep() {
        DeleteBuildLifeArtifactsStep result = new DeleteBuildLifeArtifactsStep();
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public DeleteBuildLifeArtifactsStepConfig duplicate() {
        // The copy is made through the public constructor and then given the common attributes.
        DeleteBuildLifeArtifactsStepConfig result = new DeleteBuildLifeArtifactsStepConfig();
        duplicateCommonAttributes(result);
        return result;
    }
}
