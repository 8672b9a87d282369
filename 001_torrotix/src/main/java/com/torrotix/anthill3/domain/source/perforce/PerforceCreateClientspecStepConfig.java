/*
 * Holds the settings of a Perforce create-clientspec step, builds a PerforceCreateClientspecStep
 * from them, supplies a default display name and duplicates itself. It declares no settings of its
 * own, so everything it carries lives in StepConfig.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.perforce.PerforceCreateClientspecStep;

public class PerforceCreateClientspecStepConfig extends StepConfig {
    private static final long serialVersionUID = 6970320446428379175L;
    
    public PerforceCreateClientspecStepConfig() {
        super(null);
    }
    
    protected PerforceCreateClientspecStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public Step buildStep() {
        PerforceCreateClientspecStep result = new PerforceCreateClientspecStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    @Override
    public String getName() {
        // Only a null name falls back to "Create Clientspec"; an empty string is returned as it
        // is.
        String result = super.getName();
        if (result == null) {
            result = "Create Clientspec";
        }
        return result;
    }
    
    @Override
    public StepConfig duplicate() {
        PerforceCreateClientspecStepConfig result = new PerforceCreateClientspecStepConfig();
        duplicateCommonAttributes(result);
        
        return result;
    }
}
