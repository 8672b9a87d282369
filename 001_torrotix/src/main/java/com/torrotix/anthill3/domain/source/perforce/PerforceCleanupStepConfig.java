/*
 * Describes a Perforce cleanup step. buildStep turns this config into a runnable
 * PerforceCleanupStep, and duplicate makes a fresh copy, with all state held by the inherited
 * CleanupStepConfig.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.perforce.PerforceCleanupStep;

public class PerforceCleanupStepConfig extends CleanupStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    public PerforceCleanupStepConfig() {
        super();
    }

    protected PerforceCleanupStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * 
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        PerforceCleanupStep result = new PerforceCleanupStep(this);
        // The step is first built around this config, and copyCommonStepAttributes must then run
        // on it before the step is handed out.
        copyCommonStepAttributes(result);
        return result;
    }
    
    @Override
    public StepConfig duplicate() {
        PerforceCleanupStepConfig result = new PerforceCleanupStepConfig();
        duplicateCommonAttributes(result); 
        
        return result;
    }

}
