/*
 * Populate-workspace configuration for a TFS source. It adds one cleanWorkspace flag to the
 * inherited workspace-date settings. The flag is carried into duplicates, marshalled to XML by the
 * matching marshaller and shown by the descriptor only when set.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.tfs.TfsPopulateWorkspaceStep;

public class TfsPopulateWorkspaceStepConfig extends PopulateWorkspaceStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;
    
    /**
     * Defaults to false, so configs created or loaded without this value do not clean the
     * workspace.
     */
    private boolean cleanWorkspace = false;

    /**
     * Persistence constructor.
     */
    public TfsPopulateWorkspaceStepConfig() {
    }
    
    protected TfsPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public boolean getCleanWorkspace() {
        return cleanWorkspace;
    }
    
    public void setCleanWorkspace(boolean cleanWorkspace) {
        // setDirty is reached only on a real change; setting false on a new config leaves it
        // clean.
        if (this.cleanWorkspace != cleanWorkspace) {
            this.cleanWorkspace = cleanWorkspace;
            setDirty();
        }
    }
    
    @Override
    public Step buildStep() {
        TfsPopulateWorkspaceStep result = new TfsPopulateWorkspaceStep(this);
        
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        TfsPopulateWorkspaceStepConfig dupe = new TfsPopulateWorkspaceStepConfig();
        
        duplicateCommonAttributes(dupe);
        
        dupe.setWorkspaceDateScript(getWorkspaceDateScript());
        dupe.setWorkspaceDateScriptLanguage(getWorkspaceDateScriptLanguage());
        // The workspace date script and its language come from PopulateWorkspaceStepConfig; the
        // flag is this class's own addition.
        dupe.setCleanWorkspace(getCleanWorkspace());

        return dupe;
    }
}
