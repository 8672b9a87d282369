package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.dimensions.DimensionsActionBaselineStep;

/**
 * This is a config object for Dimensions Action Baseline Step.
 */
public class DimensionsActionBaselineStepConfig extends StepConfig {

    /**
     * Baseline status. It is exported, imported and marshalled under the element name "status".
     */
    private String status;

    public DimensionsActionBaselineStepConfig() {
        super(null);
    }

    /**
     * @param isNew                           whether this is a new object
     */
    protected DimensionsActionBaselineStepConfig(boolean isNew) {
        super(isNew);
    }


    /**
    * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
    */
    @Override
    public Step buildStep() {
        // Builds the Dimensions baseline step from this config, then copies the attributes shared
        // by all steps onto it.
        DimensionsActionBaselineStep result = new DimensionsActionBaselineStep(this);
        copyCommonStepAttributes(result);
        return result;
    }


    /**
    * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
    */
    @Override
    public StepConfig duplicate() {
        DimensionsActionBaselineStepConfig result = new DimensionsActionBaselineStepConfig();
        duplicateCommonAttributes(result);
        result.setStatus(getStatus());
        return result;
    }


    /**
     *
     * @return status
     */
    public String getStatus() {
        return status;
    }


    /**
     * @param status     the baseline status
     */
    public void setStatus(String status) {
        this.status = status;
    }

}
