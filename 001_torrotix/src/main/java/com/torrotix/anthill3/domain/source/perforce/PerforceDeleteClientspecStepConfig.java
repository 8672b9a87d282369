/*
 * Holds the settings of a Perforce delete-clientspec step, builds a PerforceDeleteClientspecStep
 * from them, supplies a default display name and duplicates itself. It declares no settings of its
 * own, so everything it carries lives in StepConfig.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.perforce.PerforceDeleteClientspecStep;

public class PerforceDeleteClientspecStepConfig extends StepConfig {
    private static final long serialVersionUID = 6970320446428379175L;
    
    public PerforceDeleteClientspecStepConfig() {
        super(null);
    }
    
    protected PerforceDeleteClientspecStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public Step buildStep() {
        PerforceDeleteClientspecStep result = new PerforceDeleteClientspecStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    @Override
    public String getName() {
        // Only a null name falls back to "Delete Clientspec"; an empty string is returned as it
        // is.
        String result = super.getName();
        if (result == null) {
            result = "Delete Clientspec";
        }
        return result;
    }
    
    @Override
    public StepConfig duplicate() {
        PerforceDeleteClientspecStepConfig result = new PerforceDeleteClientspecStepConfig();
        duplicateCommonAttributes(result);
        
        return result;
    }
}
