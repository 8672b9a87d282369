/*
 * Configuration for the step that stops a Synergy session. It extends StepConfig directly and has
 * no settings of its own, so buildStep and duplicate work only with the attributes common to all
 * step configs.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.synergy.SynergyStopSessionStep;

public class SynergyStopSessionStepConfig 
    extends StepConfig {

    /*
     * Constructors
     */
    public SynergyStopSessionStepConfig() {
        super(null);
    }
    
    protected SynergyStopSessionStepConfig(boolean isNew) {
        super(isNew);
    }

    /*
     * Public methods
     */
    public Step buildStep() {
        // The step gets no reference to this config; its settings come only from
        // copyCommonStepAttributes.
        SynergyStopSessionStep result = new SynergyStopSessionStep();
        copyCommonStepAttributes(result);
        return result;
    }
    
    public StepConfig duplicate() {
        SynergyStopSessionStepConfig result = new SynergyStopSessionStepConfig();
        duplicateCommonAttributes(result);
        return result;
    }
}
