/*
 * Configures a StarTeam get-users step with no settings beyond GetUsersStepConfig. buildStep
 * creates a StarTeamGetUsersStep from it and adds the common step attributes.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.starteam.StarTeamGetUsersStep;

/**
 * StarTeamGetUsersStepConfig
 */
public class StarTeamGetUsersStepConfig 
    extends GetUsersStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public StarTeamGetUsersStepConfig() {
    }
    
    /**
     * @param isNew
     */
    protected StarTeamGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        StarTeamGetUsersStep result = new StarTeamGetUsersStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }
    
    public StepConfig duplicate() {
        StarTeamGetUsersStepConfig result = new StarTeamGetUsersStepConfig();
        // Only the common attributes are copied, since this class declares no fields of its own.
        duplicateCommonAttributes(result);
        
        return result;
    }
}
