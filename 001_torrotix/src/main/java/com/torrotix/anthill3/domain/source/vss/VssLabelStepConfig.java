/*
 * Holds the configuration for the VSS labelling step. buildStep wraps this config in a
 * VssLabelStep with the shared step attributes, and duplicate copies the common attributes plus
 * the label string and message.
 */
package com.torrotix.anthill3.domain.source.vss;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.vss.VssLabelStep;

public class VssLabelStepConfig extends LabelStepConfig {
    /** Persistent class UID */
    private static final long serialVersionUID = 6970320446428379175L;
    
    /**
     * Create an instance.
     */
    public VssLabelStepConfig() {
        super();
    }
    /**
     * Create an instance.
     */
    protected VssLabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.LabelStepConfig#buildStep()
     */
    public Step buildStep() {
        // The step is built around this config, and copyCommonStepAttributes then copies the
        // shared settings onto it.
        VssLabelStep result = new VssLabelStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.SourceStepConfig#duplicate()
     */
    public StepConfig duplicate() {
        // After the common attributes, only the label string and the message are copied
        // explicitly; any other label setting must be added here to survive duplication.
        VssLabelStepConfig result = new VssLabelStepConfig();
        duplicateCommonAttributes(result);
        result.setLabelString(this.getLabelString());
        result.setMessage(this.getMessage());
        return result;
    }
}
