/*
 * Step config for populating a PVCS workspace; it builds a PVCSPopulateWorkspaceStep and adds a
 * cleanWorkspace flag to the inherited workspace settings. The public constructor sets the default
 * post-process script from the factory. duplicate copies the common attributes, the workspace date
 * script and its language, and the flag.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.script.PostProcessScriptFactory;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.pvcs.PVCSPopulateWorkspaceStep;

public class PVCSPopulateWorkspaceStepConfig extends PopulateWorkspaceStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Starts false under both constructors.
     */
    private boolean cleanWorkspace = false;
    
    public PVCSPopulateWorkspaceStepConfig() {
        setPostProcessScript(PostProcessScriptFactory.getInstance().restorePerforceDefaultHandle());
    }
    
    protected PVCSPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }

    // ---------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------

    public boolean getCleanWorkspace() {
        return cleanWorkspace;
    }

    public void setCleanWorkspace(boolean cleanWorkspace) {
        // The config is marked dirty only when the value actually changes; setting the same value
        // again leaves the dirty state as it was.
        if (this.cleanWorkspace != cleanWorkspace) {
            this.cleanWorkspace = cleanWorkspace;
            setDirty();
        }
    }
    
    @Override
    public Step buildStep() {
        PVCSPopulateWorkspaceStep result = new PVCSPopulateWorkspaceStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }

    @Override
    public StepConfig duplicate() {
        PVCSPopulateWorkspaceStepConfig result = new PVCSPopulateWorkspaceStepConfig();
        
        duplicateCommonAttributes(result);
        
        result.setWorkspaceDateScript(getWorkspaceDateScript());
        result.setWorkspaceDateScriptLanguage(getWorkspaceDateScriptLanguage());
        // On the fresh copy, which starts false, the setter marks it dirty only when the copied
        // flag is true.
        result.setCleanWorkspace(getCleanWorkspace());
        
        return result;
    }
}
