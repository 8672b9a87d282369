/*
 * Defines the Mercurial get-users step configuration. buildStep creates a MercurialGetUsersStep
 * from this config and copies the common step attributes onto it. duplicate returns a new config
 * with only the common attributes, because this class declares no fields beyond its parent's.
 */
package com.torrotix.anthill3.domain.source.mercurial;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.mercurial.MercurialGetUsersStep;

public class MercurialGetUsersStepConfig
    extends GetUsersStepConfig {
    /**
     * SERIAL VERSION UID
     */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public MercurialGetUsersStepConfig() {
    }

    /**
     * Constructor
     */
    protected MercurialGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        MercurialGetUsersStep result = new MercurialGetUsersStep(this);
        // Shared step attributes are applied after the step is constructed from this config.
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        MercurialGetUsersStepConfig result = new MercurialGetUsersStepConfig();
        // Nothing beyond the common attributes is copied, matching the absence of fields in this
        // class.
        duplicateCommonAttributes(result);
        return result;
    }
}
