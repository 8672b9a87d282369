/*
 * Defines the Mercurial populate-workspace step configuration, adding a clean-workspace flag to
 * PopulateWorkspaceStepConfig. buildStep creates a MercurialPopulateWorkspaceStep from this config
 * and applies the common step attributes. duplicate copies the common attributes, the workspace
 * date script, its language and the clean flag. The matching descriptor reads the flag through
 * getCleanWorkspace.
 */
package com.torrotix.anthill3.domain.source.mercurial;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.mercurial.MercurialPopulateWorkspaceStep;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name = "step-config")
public class MercurialPopulateWorkspaceStepConfig
    extends PopulateWorkspaceStepConfig {
    /**
     * SERIAL VERSION UID
     */
    private static final long serialVersionUID = 6970320446428379175L;
    
    /**
     * Serialized by annotation as "clean-workspace". It defaults to false, so a new config does
     * not request cleaning.
     */
    @XMLBasicElement(name = "clean-workspace")
    private boolean cleanWorkspace = false;

    /**
     * Constructor
     */
    public MercurialPopulateWorkspaceStepConfig() {
    }

    /**
     * Constructor
     */
    protected MercurialPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public boolean getCleanWorkspace() {
        return this.cleanWorkspace;
    }
    
    /**
     * Sets whether to clean the workspace.
     * 
     * @param cleanWorkspace true to clean the workspace,
     * false otherwise.
     */
    public void setCleanWorkspace(boolean cleanWorkspace) {
        // The config is marked dirty only on a real change. Setting true on a new config dirties
        // it, while setting false leaves it clean.
        if (this.cleanWorkspace != cleanWorkspace) {
            this.cleanWorkspace = cleanWorkspace;
            setDirty();
        }
    }
    

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        MercurialPopulateWorkspaceStep result = new MercurialPopulateWorkspaceStep(this);
        // Common step attributes are applied after construction. The step reaches the clean flag
        // through the config it was given.
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * Builds a copy that starts from defaults and then carries the common attributes and the
     * populate-workspace settings.
     */
    public StepConfig duplicate() {
        MercurialPopulateWorkspaceStepConfig result = new MercurialPopulateWorkspaceStepConfig();
        duplicateCommonAttributes(result);

        // The date script and its language come from the parent class and need explicit copying,
        // as does the clean flag below.
        result.setWorkspaceDateScript(this.getWorkspaceDateScript());
        result.setWorkspaceDateScriptLanguage(this.getWorkspaceDateScriptLanguage());
        // Going through the setter means the copy is marked dirty only when the flag is true,
        // because the fresh instance already holds false.
        result.setCleanWorkspace(this.getCleanWorkspace());
        return result;
    }
}
