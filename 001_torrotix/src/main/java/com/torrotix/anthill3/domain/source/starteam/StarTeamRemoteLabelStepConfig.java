/*
 * Configures a StarTeam remote label step, adding a replace-label script and a replace-date script
 * to the label string and message inherited from LabelStepConfig. buildStep creates a
 * StarTeamRemoteLabelStep from the config. duplicate copies all four values along with the common
 * step attributes.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.starteam.StarTeamRemoteLabelStep;

public class StarTeamRemoteLabelStepConfig 
    extends LabelStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Both script strings stay null until they are set.
     */
    private String replaceLabelStr = null;
    private String dateStr = null;
    
    /**
     * Constructor
     */
    public StarTeamRemoteLabelStepConfig() {
    }
    
    /**
     * @param isNew
     */
    protected StarTeamRemoteLabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        StarTeamRemoteLabelStep result = new StarTeamRemoteLabelStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }

    /**
     * @return the replaceLabelStr
     */
    public String getReplaceLabelScript() {
        return replaceLabelStr;
    }

    /**
     * @param replaceLabelStr the replaceLabelStr to set
     */
    public void setReplaceLabelScript(String replaceLabelStr) {
        // The dirty flag is raised on every call, even when the value is unchanged, unlike
        // setCleanWorkspace in the populate-workspace config.
        setDirty();
        this.replaceLabelStr = replaceLabelStr;
    }
    
    public String getReplaceDateScript() {
        return dateStr;
    }
    
    public void setReplaceDateScript(String dateStr) {
        setDirty();
        this.dateStr = dateStr;
    }

    /**
     * @see com.torrotix.anthill3.domain.source.LabelStepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        // Each setter used on the copy marks the new config dirty.
        StarTeamRemoteLabelStepConfig result = new StarTeamRemoteLabelStepConfig();
        duplicateCommonAttributes(result);
        
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        result.setReplaceLabelScript(getReplaceLabelScript());
        result.setReplaceDateScript(getReplaceDateScript());
        
        return result;
    }
}
