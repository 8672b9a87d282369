package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview.ClearCaseGetUsersStep;

/**
 * Purpose This class is the data holder for a Clearcase get users step
 *
 */
public class CCGetUsersStepConfig extends GetUsersStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    public CCGetUsersStepConfig() {

    }


    /**
     * @param isNew passed on to the superclass constructor
     */
    protected CCGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }


    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        final ClearCaseGetUsersStep result = new ClearCaseGetUsersStep(this);
        // The step receives the common attributes shared by every step config; this class adds no
        // fields.
        this.copyCommonStepAttributes(result);
        return result;
    }


    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        final CCGetUsersStepConfig result = new CCGetUsersStepConfig();
        // Only the common attributes exist to copy, since this class declares no fields.
        this.duplicateCommonAttributes(result);
        return result;
    }

}
