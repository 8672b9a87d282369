/*
 * Holds the configuration for populating a workspace from VSS, and adds a cleanWorkspace flag to
 * the inherited workspace settings. buildStep hands this config to a VssPopulateWorkspaceStep with
 * the shared step attributes copied on. duplicate copies the common attributes, the workspace date
 * script and its language, and the flag.
 */
package com.torrotix.anthill3.domain.source.vss;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.vss.VssPopulateWorkspaceStep;

public class VssPopulateWorkspaceStepConfig
extends PopulateWorkspaceStepConfig {
    /** Persistent class UID */
    private static final long serialVersionUID = 6970320446428379175L;
    
    /**
     * Defaults to false. VssPopulateWorkspaceStepConfigXMLMarshaller stores it under
     * clean-workspace and writes it back through field metadata as cleanWorkspace, so renaming the
     * field breaks unmarshalling.
     */
    private boolean cleanWorkspace = false;

    /**
     * Create an instance.
     */
    public VssPopulateWorkspaceStepConfig() {
        super();
    }

    /**
     * Create an instance.
     */
    protected VssPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @return cleanWorkspace
     */
    public boolean getCleanWorkspace() {
    	return this.cleanWorkspace;
    }
    
    /**
     * @param bool
     */
    public void setCleanWorkspace(boolean bool) {
    	// Marks the config dirty only when the value actually changes, so setting the same value
    	// again leaves a clean config clean.
    	if (this.cleanWorkspace != bool) {
    		this.cleanWorkspace = bool;
    		setDirty();
    	}
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig#buildStep()
     */
    public Step buildStep() {
        VssPopulateWorkspaceStep result = new VssPopulateWorkspaceStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.SourceStepConfig#duplicate()
     */
    public StepConfig duplicate() {
        VssPopulateWorkspaceStepConfig result = new VssPopulateWorkspaceStepConfig();
        duplicateCommonAttributes(result);
        result.setWorkspaceDateScript(this.getWorkspaceDateScript());
        result.setWorkspaceDateScriptLanguage(this.getWorkspaceDateScriptLanguage());
        // Goes through the setter, so the new copy is marked dirty only if the flag differs from
        // its default false.
        result.setCleanWorkspace(this.getCleanWorkspace());
        return result;
    }
}
