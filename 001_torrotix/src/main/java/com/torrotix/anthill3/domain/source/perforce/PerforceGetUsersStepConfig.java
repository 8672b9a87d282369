/*
 * Perforce variant of the get-users step config. buildStep wraps this config in a
 * PerforceGetUsersStep, and duplicate creates a new instance carrying the common attributes.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.perforce.PerforceGetUsersStep;

public class PerforceGetUsersStepConfig extends GetUsersStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    public PerforceGetUsersStepConfig() {
        super();
    }

    protected PerforceGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * 
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        PerforceGetUsersStep result = new PerforceGetUsersStep(this);
        // The step is built around this config first, and copyCommonStepAttributes must then run
        // on it before the step is returned.
        copyCommonStepAttributes(result);
        return result;
    }
    
    @Override
    public StepConfig duplicate() {
        PerforceGetUsersStepConfig result = new PerforceGetUsersStepConfig();
        duplicateCommonAttributes(result); 

        return result;
    }

}
