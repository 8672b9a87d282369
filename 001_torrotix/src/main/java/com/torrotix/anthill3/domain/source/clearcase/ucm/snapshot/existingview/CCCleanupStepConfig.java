/*
 * Configuration for a ClearCase cleanup step. It adds no fields of its own, so buildStep hands the
 * config to a new ClearCaseCleanupStep, and duplicate copies only the attributes the superclass
 * keeps in common.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview.ClearCaseCleanupStep;

/**
 * Purpose This class is the data holder for a Clearcase Cleanup
 *
 */
public class CCCleanupStepConfig extends CleanupStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    public CCCleanupStepConfig() {

    }


    /**
     * @param isNew passed on to the superclass constructor
     */
    protected CCCleanupStepConfig(boolean isNew) {
        super(isNew);
    }


    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        // The step receives this config, and then copyCommonStepAttributes copies the shared step
        // settings onto it before it is returned.
        final ClearCaseCleanupStep result = new ClearCaseCleanupStep(this);
        this.copyCommonStepAttributes(result);
        return result;
    }


    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        // A fresh instance plus the common attributes is a full copy, because this class holds no
        // further state.
        final CCCleanupStepConfig result = new CCCleanupStepConfig();
        this.duplicateCommonAttributes(result);
        return result;
    }

}
