/*
 * Step config for PVCS workspace cleanup; it builds a PVCSCleanupStep and copies itself through
 * the common step attributes. The public constructor sets the post-process script to the handle
 * returned by the factory's restorePerforceDefaultHandle. The protected isNew constructor does not
 * set it.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.script.PostProcessScriptFactory;
import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.pvcs.PVCSCleanupStep;

public class PVCSCleanupStepConfig extends CleanupStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;
    

    public PVCSCleanupStepConfig() {
        setPostProcessScript(PostProcessScriptFactory.getInstance().restorePerforceDefaultHandle());
    }

    protected PVCSCleanupStepConfig(boolean isNew) {
        super(isNew);
    }
    
    // ---------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------

    @Override
    public Step buildStep() {
        PVCSCleanupStep result = new PVCSCleanupStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }

    @Override
    public StepConfig duplicate() {
        // The copy is built with the public constructor, so it starts with that default
        // post-process script before the common attributes are copied onto it.
        PVCSCleanupStepConfig result = new PVCSCleanupStepConfig();
        
        duplicateCommonAttributes(result);
        
        return result;
    }
}
