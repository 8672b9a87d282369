package com.torrotix.anthill3.runtime;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;

/**
 * The StepBuilder is responsible for building steps.
 */
public abstract class StepBuilder {

    /**
     * Builds the proper step for this config.
     * 
     * @param config the StepConfig from the domain.
     */
    public static Step create(StepConfig config) {
        // The config decides which Step it builds; this method only delegates.
        Step result = config.buildStep();
        return result;
    }

    protected StepBuilder() {}
}
