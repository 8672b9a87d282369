/*
 * Configures a StarTeam change-log step using the start date and start status settings inherited
 * from GetChangelogStepConfig. It builds a StarTeamGetChangeLogStep from itself and carries those
 * settings over when duplicated.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.starteam.StarTeamGetChangeLogStep;

/**
 * StarTeamGetChangelogStepConfig
 */
public class StarTeamGetChangelogStepConfig 
    extends GetChangelogStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public StarTeamGetChangelogStepConfig() {
    }
    
    /**
     * @param isNew
     */
    protected StarTeamGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        // The common step attributes are copied onto the step after it is built from this config.
        StarTeamGetChangeLogStep result = new StarTeamGetChangeLogStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.GetChangelogStepConfig#duplicate()
     */
    public StepConfig duplicate() {
        // Duplication starts from the default constructor and copies the common step attributes.
        // It then copies each changelog setting: the fixed start date and status, the scripts that
        // compute them, and the language of each script.
        StarTeamGetChangelogStepConfig result = new StarTeamGetChangelogStepConfig();
        
        duplicateCommonAttributes(result);

        result.setStartDate(getStartDate());
        result.setStartDateScript(getStartDateScript());
        result.setStartStatus(getStartStatus());
        result.setStartStatusScript(getStartStatusScript());       
        result.setStatusScriptLanguage(getStatusScriptLanguage());
        result.setDateScriptLanguage(getDateScriptLanguage());
        
        return result;
    }
}
