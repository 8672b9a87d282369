/*
 * Configuration for a Dimensions get-users step. It builds a DimensionsGetUsersStep from itself
 * and copies the shared step settings onto it. It has no fields of its own, so duplicating it
 * copies only the common attributes.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.dimensions.DimensionsGetUsersStep;

/**
 * This is a config object for a DimensionsGetUsersStep.
 */
public class DimensionsGetUsersStepConfig extends GetUsersStepConfig {

    public DimensionsGetUsersStepConfig() {
        super();
    }

    protected DimensionsGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.GetUsersStepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        DimensionsGetUsersStep result = new DimensionsGetUsersStep(this);
        // The step gets the common attributes after construction; omitting this leaves the built
        // step without the config's shared settings.
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        DimensionsGetUsersStepConfig result = new DimensionsGetUsersStepConfig();
        // Only inherited attributes are copied, since this class declares none; new fields would
        // need copying here as well.
        duplicateCommonAttributes(result);
        return result;
    }
}
