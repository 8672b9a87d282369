/*
 * Configures a StarTeam cleanup step that has no settings beyond those inherited from
 * CleanupStepConfig. buildStep turns it into a StarTeamCleanupStep carrying the common step
 * attributes.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.starteam.StarTeamCleanupStep;

/**
 * StarTeamCleanupStepConfig
 */
public class StarTeamCleanupStepConfig 
    extends CleanupStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public StarTeamCleanupStepConfig() {
    }
    
    /**
     * @param isNew
     */
    protected StarTeamCleanupStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        // The step is built from this config and then given the common step attributes before it
        // is returned.
        StarTeamCleanupStep result = new StarTeamCleanupStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }
    
    public StepConfig duplicate() {
        StarTeamCleanupStepConfig result = new StarTeamCleanupStepConfig();
        // Only the common attributes are copied, since this class declares no fields of its own.
        duplicateCommonAttributes(result);
        
        return result;
    }
}
