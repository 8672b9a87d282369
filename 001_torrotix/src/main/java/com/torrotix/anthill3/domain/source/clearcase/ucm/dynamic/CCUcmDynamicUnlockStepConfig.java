/*
 * Configures the step that unlocks a UCM stream: buildStep creates a CCUcmDynamicUnlockStep from
 * this config and copies the common step attributes onto it. getName supplies a default name when
 * none is set.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.dynamic.CCUcmDynamicUnlockStep;

/**
 * Performs lock removal on the files in a UCM stream.
 *
 */
public class CCUcmDynamicUnlockStepConfig
        extends StepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    public CCUcmDynamicUnlockStepConfig() {
        super(null);
    }

    /**
     * Constructor
     */
    protected CCUcmDynamicUnlockStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        CCUcmDynamicUnlockStep result = new CCUcmDynamicUnlockStep(this);
        copyCommonStepAttributes(result);

        return result;
    }

    @Override
    public String getName() {
        String result = super.getName();
        // When no name has been set, "Unlock Objects" is returned so the step still has a name to
        // show.
        if (result == null) {
            result = "Unlock Objects";
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        CCUcmDynamicUnlockStepConfig result = new CCUcmDynamicUnlockStepConfig();

        // The class has no fields of its own, so copying the common attributes is enough for a
        // full duplicate.
        duplicateCommonAttributes(result);

        return result;
    }
}
