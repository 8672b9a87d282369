/*
 * Configures how a Git workspace is populated, adding a clean-workspace flag to the inherited
 * workspace date script settings. buildStep hands this config to a GitPopulateWorkspaceStep, and
 * duplicate copies the common attributes, the date script with its language, and the flag into a
 * new config.
 */
package com.torrotix.anthill3.domain.source.git;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.git.GitPopulateWorkspaceStep;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name = "step-config") 
public class GitPopulateWorkspaceStepConfig extends PopulateWorkspaceStepConfig {

    private static final long serialVersionUID = 1L;
    
    
    /**
     * Serialized as the clean-workspace element; it is false unless set, so a config that never
     * sets it does not ask for a clean workspace.
     */
    @XMLBasicElement(name = "clean-workspace")
    private boolean cleanWorkspace = false;

    
    public GitPopulateWorkspaceStepConfig() {
    }

    
    protected GitPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }
    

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
        // The config is marked dirty only on a real change, so setting the same value again does
        // not mark it dirty.
        if (this.cleanWorkspace != cleanWorkspace) {
            setDirty();
            this.cleanWorkspace = cleanWorkspace;
        }
    }
    
    
    /**
     * Build a BuildStep for the config
     */
    @Override
    public Step buildStep() {
        GitPopulateWorkspaceStep result = new GitPopulateWorkspaceStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    
    /**
     * Create an unsaved duplicate of the step config
     */
    @Override
    public StepConfig duplicate() {
        GitPopulateWorkspaceStepConfig result = new GitPopulateWorkspaceStepConfig();
        duplicateCommonAttributes(result);
        result.setWorkspaceDateScript(getWorkspaceDateScript());
        result.setWorkspaceDateScriptLanguage(getWorkspaceDateScriptLanguage());
        result.setCleanWorkspace(getCleanWorkspace());
        return result;
    }
}
