/*
 * Configures the Vault populate-workspace step and adds a cleanWorkspace flag to the inherited
 * settings. buildStep creates a VaultPopulateWorkspaceStep bound to this config and copies the
 * shared step attributes onto it. duplicate copies the common attributes, the workspace-date
 * script and its language, and the clean flag.
 */
package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.vault.VaultPopulateWorkspaceStep;

public class VaultPopulateWorkspaceStepConfig extends PopulateWorkspaceStepConfig {
    /** SVUID */
    private static final long serialVersionUID = 6970320446428379175L;
    /**
     * VaultPopulateWorkspaceStepConfigXMLMarshaller finds this field by the literal name
     * cleanWorkspace, so renaming it breaks unmarshalling.
     */
    private boolean cleanWorkspace = false;
    
    
    /**
     * Constructor for non-persistent use 
     */
    public VaultPopulateWorkspaceStepConfig() {
        super();
    }
    
    protected VaultPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @return true if the workspace should be cleaned before populating; false otherwise.
     */
    public boolean getCleanWorkspace() {
        return cleanWorkspace;
    }

    /**
     * @param cleanDirectory
     *            true for the module directory should be cleaned out before
     *            populating; false otherwise.
     */
    public void setCleanWorkspace(boolean cleanDirectory) {
        // Marks the config dirty only on a real change; for example, copying false onto a fresh
        // copy in duplicate leaves that flag's dirty state untouched.
        if (this.cleanWorkspace != cleanDirectory) {
            this.cleanWorkspace = cleanDirectory;
            setDirty();
        }
    }

    @Override
    public Step buildStep() {
        VaultPopulateWorkspaceStep result = new VaultPopulateWorkspaceStep(this);

        copyCommonStepAttributes(result);
        
        return result;
    }
    
    @Override
    public StepConfig duplicate() {
        VaultPopulateWorkspaceStepConfig result = new VaultPopulateWorkspaceStepConfig();
        
        duplicateCommonAttributes(result);
        result.setWorkspaceDateScript(getWorkspaceDateScript());
        result.setWorkspaceDateScriptLanguage(getWorkspaceDateScriptLanguage());
        result.setCleanWorkspace(getCleanWorkspace());  // Setting clean directory  

        return result;
    }
}
