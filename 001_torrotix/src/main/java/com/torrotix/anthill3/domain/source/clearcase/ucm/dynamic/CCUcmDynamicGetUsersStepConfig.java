/*
 * Configures the CCUcmDynamic get-users step. buildStep creates a CCUcmDynamicGetUsersStep bound
 * to this config and copies the common step attributes onto it. duplicate returns a fresh config
 * with only those common attributes, because this class holds no extra settings.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic.CCUcmDynamicGetUsersStep;

public class CCUcmDynamicGetUsersStepConfig extends GetUsersStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    public CCUcmDynamicGetUsersStepConfig() {
        super();
    }
    
    protected CCUcmDynamicGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }

    public Step buildStep() {
        CCUcmDynamicGetUsersStep result = new CCUcmDynamicGetUsersStep(this);

        copyCommonStepAttributes(result);

        return result;
    }

    public StepConfig duplicate() {
        CCUcmDynamicGetUsersStepConfig result = new CCUcmDynamicGetUsersStepConfig();

        // Only the base attributes are copied, since there is no type-specific state to carry
        // over.
        duplicateCommonAttributes(result);

        return result;
    }

}
