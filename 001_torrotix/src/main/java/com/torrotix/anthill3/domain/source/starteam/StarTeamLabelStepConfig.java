/*
 * Configures a StarTeam label step. buildStep produces a StarTeamLabelStep from this config, and
 * duplicate carries over the common step attributes plus the label string and message from
 * LabelStepConfig.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.starteam.StarTeamLabelStep;

public class StarTeamLabelStepConfig 
    extends LabelStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public StarTeamLabelStepConfig() {
    }
    
    /**
     * @param isNew
     */
    protected StarTeamLabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        StarTeamLabelStep result = new StarTeamLabelStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.LabelStepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        StarTeamLabelStepConfig result = new StarTeamLabelStepConfig();
        duplicateCommonAttributes(result);

        // The label string and message are the only label settings copied here.
        // StarTeamRemoteLabelStepConfig overrides duplicate to copy its two extra scripts as well.
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        
        return result;
    }
}
