/*
 * Step config for collecting users from PVCS; it builds a PVCSGetUsersStep that receives the
 * config and then the common step attributes. The public constructor sets the default post-process
 * script from the factory, and the isNew constructor does not.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.script.PostProcessScriptFactory;
import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.pvcs.PVCSGetUsersStep;

public class PVCSGetUsersStepConfig extends GetUsersStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    public PVCSGetUsersStepConfig() {
        setPostProcessScript(PostProcessScriptFactory.getInstance().restorePerforceDefaultHandle());
    }
    
    protected PVCSGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }
    
    // ---------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------

    @Override
    public Step buildStep() {
        PVCSGetUsersStep result = new PVCSGetUsersStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }

    @Override
    public StepConfig duplicate() {
        // The copy gets the default script from the public constructor and then the common
        // attributes; no other fields are copied.
        PVCSGetUsersStepConfig result = new PVCSGetUsersStepConfig();
        
        duplicateCommonAttributes(result);
        
        return result;
    }
}
