/*
 * Configures the CCUcmDynamic lock step, which has no settings beyond the common step attributes.
 * buildStep creates a CCUcmDynamicLockStep from this config, duplicate copies only the common
 * attributes, and getName supplies a default name.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic.CCUcmDynamicLockStep;

public class CCUcmDynamicLockStepConfig extends StepConfig {
    private static final long serialVersionUID = 6970320446428379175L;
    
    public CCUcmDynamicLockStepConfig() {
        super(null);
    }
    
    protected CCUcmDynamicLockStepConfig(boolean isNew) {
        super(isNew);
    }

    public Step buildStep() {
        CCUcmDynamicLockStep result = new CCUcmDynamicLockStep(this);

        copyCommonStepAttributes(result);

        return result;
    }
    
    public String getName() {
        String result = super.getName();

        // A config without an explicit name reports Lock Objects, so getName never returns null.
        if (result == null) {
            result = "Lock Objects";
        }

        return result;
    }

    public StepConfig duplicate() {
        CCUcmDynamicLockStepConfig result = new CCUcmDynamicLockStepConfig();

        duplicateCommonAttributes(result);

        return result;
    }

}
