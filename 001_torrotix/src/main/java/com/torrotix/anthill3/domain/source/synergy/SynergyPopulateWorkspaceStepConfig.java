/*
 * Configuration for the Synergy populate-workspace step, adding a cleanWorkspace flag to the
 * inherited workspace settings. buildStep gives this config to a SynergyPopulateWorkspaceStep so
 * the step can read the flag and the date script. The flag also feeds the descriptor's name-value
 * pairs and the XML marshaller under the clean-workspace element.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.synergy.SynergyPopulateWorkspaceStep;

/**
 * Config options for Synergy version of pop step 
 */
public class SynergyPopulateWorkspaceStepConfig 
    extends PopulateWorkspaceStepConfig {

    /*
     * Variables
     */
    private boolean cleanWorkspace = false;
    
    /*
     * Constructors
     */
    public SynergyPopulateWorkspaceStepConfig() {
        super();
    }
    
    protected SynergyPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /*
     * Getters and Setters
     */
    
    /**
     * @return the cleanWorkspace
     */
    public boolean getCleanWorkspace() {
        return cleanWorkspace;
    }

    /**
     * @param cleanWorkspace the cleanWorkspace to set
     */
    public void setCleanWorkspace(boolean cleanWorkspace) {
        // The config is marked dirty only when the value actually changes, so setting the same
        // value again, as duplicate may do with false, leaves the dirty state alone.
        if (this.cleanWorkspace != cleanWorkspace) {
            this.cleanWorkspace = cleanWorkspace;
            this.setDirty();
        }
    }
    
    /*
     * Public methods
     */

    public Step buildStep() {
        SynergyPopulateWorkspaceStep result = new SynergyPopulateWorkspaceStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    public StepConfig duplicate() {
        SynergyPopulateWorkspaceStepConfig result = new SynergyPopulateWorkspaceStepConfig();
        duplicateCommonAttributes(result);
        // The workspace date script is copied with its language, and the clean flag after them;
        // common attributes are copied first by duplicateCommonAttributes.
        result.setWorkspaceDateScript(this.getWorkspaceDateScript());
        result.setWorkspaceDateScriptLanguage(this.getWorkspaceDateScriptLanguage());
        result.setCleanWorkspace(this.getCleanWorkspace());
        return result;
    }
}
