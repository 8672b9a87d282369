/*
 * Configuration for the Synergy cleanup step. It adds no settings of its own, so building a step
 * and duplicating the config both carry only the attributes shared by every step config.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.synergy.SynergyCleanupStep;

public class SynergyCleanupStepConfig 
    extends CleanupStepConfig {

    /*
     * Constructors
     */
    public SynergyCleanupStepConfig() {
        super();
    }
    
    protected SynergyCleanupStepConfig(boolean isNew) {
        super(isNew);
    }

    /*
     * Public methods
     */
    public Step buildStep() {
        // The step is built without a reference to this config, unlike the label and changelog
        // steps, so all it receives comes from copyCommonStepAttributes.
        SynergyCleanupStep result = new SynergyCleanupStep();
        copyCommonStepAttributes(result);
        return result;
    }
    
    public StepConfig duplicate() {
        SynergyCleanupStepConfig result = new SynergyCleanupStepConfig();
        duplicateCommonAttributes(result);
        return result;
    }
}
