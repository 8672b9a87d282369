/*
 * Configuration for a Dimensions cleanup step. It builds a DimensionsCleanupStep from itself and
 * copies the shared step settings onto that step. It declares no fields, so duplicating it copies
 * only the common attributes.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.dimensions.DimensionsCleanupStep;

/**
 * This is a config object for a DimensionsCleanupStep.
 */
public class DimensionsCleanupStepConfig extends CleanupStepConfig {
    public DimensionsCleanupStepConfig() {
        super();
    }

    protected DimensionsCleanupStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
    * @see
    * com.torrotix.anthill3.domain.source.CleanupStepConfig#buildStep()
    */
    @Override
    public Step buildStep() {
        DimensionsCleanupStep result = new DimensionsCleanupStep(this);
        // The step is constructed from this config first, then receives the shared attributes;
        // skipping this call leaves those attributes unset on the built step.
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        DimensionsCleanupStepConfig result = new DimensionsCleanupStepConfig();
        // Only the common attributes exist to copy; any field added to this class must also be
        // copied here, or duplicates will lose it.
        duplicateCommonAttributes(result);
        return result;
    }
}
