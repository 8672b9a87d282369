/*
 * Perforce variant of the label step config. buildStep wraps this config in a PerforceLabelStep,
 * and duplicate copies the common attributes together with the label string and message.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.perforce.PerforceLabelStep;

public class PerforceLabelStepConfig extends LabelStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    public PerforceLabelStepConfig() {
        super();
    }

    protected PerforceLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * 
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        PerforceLabelStep result = new PerforceLabelStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        PerforceLabelStepConfig result = new PerforceLabelStepConfig();
        duplicateCommonAttributes(result);
        // The label string and message are copied on top of the common attributes, so the
        // duplicate applies the same label text as the original.
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        
        return result;
    }
}
