/*
 * Configuration for a Dimensions changelog step. It creates a DimensionsGetChangeLogStep from
 * itself and copies the shared step settings onto it. Copies carry only the common attributes,
 * because the class adds no state of its own.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.dimensions.DimensionsGetChangeLogStep;

/**
 * This is a config object for a DimensionsGetChangeLogStep.
 */
public class DimensionsGetChangelogStepConfig extends GetChangelogStepConfig {
    
    public DimensionsGetChangelogStepConfig() {
        super();
    }

    protected DimensionsGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.GetChangelogStepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        DimensionsGetChangeLogStep result = new DimensionsGetChangeLogStep(this);
        // Shared attributes are copied onto the freshly constructed step; without this the step
        // would miss the config's common settings.
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        DimensionsGetChangelogStepConfig result = new DimensionsGetChangelogStepConfig();
        // A plain no-argument instance receives the common attributes; there are no subclass
        // fields to copy.
        duplicateCommonAttributes(result);
        return result;
    }
}
