/*
 * Configures a step that labels an Accurev repository. buildStep wraps this config in an
 * AccurevLabelStep, and duplicate makes an independent copy of it.
 */
package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.accurev.newworkspace.AccurevLabelStep;

/**
 * Marks an Accurev repository with a label.
 */
public class AccurevLabelStepConfig extends LabelStepConfig {
    
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public AccurevLabelStepConfig() {
    }
    
    /**
     * Protected Constructor
     * @param isNew True if this is a new object
     */
    protected AccurevLabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public Step buildStep() {
        AccurevLabelStep step = new AccurevLabelStep(this);
        copyCommonStepAttributes(step);
        return step;
    }
    
    public StepConfig duplicate() {
        AccurevLabelStepConfig result = new AccurevLabelStepConfig();
        this.duplicateCommonAttributes(result);
        
        // Apart from the common attributes, the label string is the only field copied, so any
        // field added to this class must also be copied here.
        result.setLabelString(getLabelString());
        
        return result;
    }
    
}
