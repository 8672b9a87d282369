/*
 * Step config for labelling in PVCS; it builds a PVCSLabelStep that receives the config and then
 * the common step attributes. The public constructor sets the default post-process script from the
 * factory, and the isNew constructor leaves it to the superclass.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.script.PostProcessScriptFactory;
import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.pvcs.PVCSLabelStep;

public class PVCSLabelStepConfig extends LabelStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;
    
    public PVCSLabelStepConfig() {
        setPostProcessScript(PostProcessScriptFactory.getInstance().restorePerforceDefaultHandle());
    }
    
    protected PVCSLabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
    // ---------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------

    @Override
    public Step buildStep() {
        PVCSLabelStep result = new PVCSLabelStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }

    @Override
    public StepConfig duplicate() {
        // Besides the common attributes, the label string and message inherited from
        // LabelStepConfig are copied explicitly.
        PVCSLabelStepConfig result = new PVCSLabelStepConfig();
        
        duplicateCommonAttributes(result);
        
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        
        return result;
    }
}
