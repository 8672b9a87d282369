/*
 * Configures a StarTeam populate-workspace step, adding a clean-workspace flag to the inherited
 * workspace settings. A new instance starts with the StarTeam default post-process script, and
 * buildStep turns the config into a StarTeamPopulateWorkspaceStep.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.script.PostProcessScriptFactory;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.starteam.StarTeamPopulateWorkspaceStep;

/**
 * StarTeamPopulateWorkspaceStepConfig
 */
public class StarTeamPopulateWorkspaceStepConfig 
    extends PopulateWorkspaceStepConfig {
    
    /**
     * Off by default. The descriptor and the XML marshaller read it through getCleanWorkspace.
     */
    private boolean cleanWorkspace = false;
    
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Constructor
     */
    public StarTeamPopulateWorkspaceStepConfig() {
        setPostProcessScript(
            PostProcessScriptFactory.getInstance().restoreStarTeamPopulateDefaultHandle());
    }
    
    /**
     * @param isNew
     */
    protected StarTeamPopulateWorkspaceStepConfig(boolean isNew) {
        // Unlike the no-argument constructor, this one does not install the StarTeam default
        // post-process script.
        super(isNew);
    }

    public boolean getCleanWorkspace() {
        return cleanWorkspace;
    }
    
    public void setCleanWorkspace(boolean cleanWorkspace) {
        // The dirty flag is raised only on a real change, so setting the current value again
        // leaves the dirty state untouched.
        if (this.cleanWorkspace != cleanWorkspace) {
            this.cleanWorkspace = cleanWorkspace;
            setDirty();
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        StarTeamPopulateWorkspaceStep result = new StarTeamPopulateWorkspaceStep(this);
        copyCommonStepAttributes(result);
        
        return result;
    }
    
    public StepConfig duplicate() {
        // The default constructor installs the default post-process script before the common
        // attributes are copied onto the duplicate.
        StarTeamPopulateWorkspaceStepConfig result = new StarTeamPopulateWorkspaceStepConfig();
        duplicateCommonAttributes(result);
        result.setWorkspaceDateScript(getWorkspaceDateScript());
        result.setWorkspaceDateScriptLanguage(getWorkspaceDateScriptLanguage());
        result.setCleanWorkspace(getCleanWorkspace());
        
        return result;
    }
}
