/*
 * Configuration for a Dimensions label step. It builds a DimensionsLabelStep from itself with the
 * shared step settings copied on. Copies carry only the common attributes, because the class adds
 * no fields.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.dimensions.DimensionsLabelStep;

/**
 * This is a config object for a DimensionsLabelStep.
 */
public class DimensionsLabelStepConfig extends LabelStepConfig {
    public DimensionsLabelStepConfig() {
        super();
    }

    protected DimensionsLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.LabelStepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        DimensionsLabelStep result = new DimensionsLabelStep(this);
        // Shared attributes are applied after the step is constructed so that it reflects this
        // config's common settings.
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        DimensionsLabelStepConfig result = new DimensionsLabelStepConfig();
        // Nothing beyond the common attributes is copied, because the class has no extra state.
        duplicateCommonAttributes(result);
        return result;
    }
}
