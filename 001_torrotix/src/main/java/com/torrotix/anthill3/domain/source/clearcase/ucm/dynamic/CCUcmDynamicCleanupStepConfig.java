/*
 * Configures the CCUcmDynamic cleanup step. buildStep creates a CCUcmDynamicCleanupStep bound to
 * this config and copies the common step attributes onto it. duplicate returns a fresh config that
 * carries only those common attributes, because this class adds no fields of its own.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic.CCUcmDynamicCleanupStep;

public class CCUcmDynamicCleanupStepConfig extends CleanupStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    public CCUcmDynamicCleanupStepConfig() {
        super();
    }
    
    protected CCUcmDynamicCleanupStepConfig(boolean isNew) {
        super(isNew);
    }

    public Step buildStep() {
        CCUcmDynamicCleanupStep result = new CCUcmDynamicCleanupStep(this);

        copyCommonStepAttributes(result);

        return result;
    }

    public StepConfig duplicate() {
        CCUcmDynamicCleanupStepConfig result = new CCUcmDynamicCleanupStepConfig();

        // Only the base attributes are copied, since this config has no type-specific state to
        // carry over.
        duplicateCommonAttributes(result);

        return result;
    }

}
