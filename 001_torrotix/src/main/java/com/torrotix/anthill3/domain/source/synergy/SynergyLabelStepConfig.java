/*
 * Configuration for the Synergy label step. buildStep passes this config into a SynergyLabelStep,
 * which can read the label settings, then copies the common step attributes onto it. duplicate
 * copies those attributes plus the label string and message.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.synergy.SynergyLabelStep;

public class SynergyLabelStepConfig 
    extends LabelStepConfig {

    /*
     * Constructors
     */
    public SynergyLabelStepConfig() {
        super();
    }
    
    protected SynergyLabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /*
     * Public methods
     */
    public Step buildStep() {
        SynergyLabelStep result = new SynergyLabelStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    public StepConfig duplicate() {
        SynergyLabelStepConfig result = new SynergyLabelStepConfig();
        duplicateCommonAttributes(result);
        // The label string and message are the only label-specific values copied; any other
        // settings in LabelStepConfig would not carry over to the copy.
        result.setLabelString(this.getLabelString());
        result.setMessage(this.getMessage());
        return result;
    }
}
