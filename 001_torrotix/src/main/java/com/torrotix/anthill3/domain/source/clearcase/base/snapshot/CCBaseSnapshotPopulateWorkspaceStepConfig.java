/*
 * Configures the populate-workspace step for a ClearCase base snapshot source. buildStep
 * constructs a CCBaseSnapshotPopulateWorkspaceStep from this config and then applies the inherited
 * common step attributes. duplicate copies the common attributes and the workspace date script
 * settings to a new instance.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.base.snapshot.CCBaseSnapshotPopulateWorkspaceStep;

public class CCBaseSnapshotPopulateWorkspaceStepConfig extends PopulateWorkspaceStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    public CCBaseSnapshotPopulateWorkspaceStepConfig() {
    }

    protected CCBaseSnapshotPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
    	CCBaseSnapshotPopulateWorkspaceStep result = new CCBaseSnapshotPopulateWorkspaceStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    @Override
    public StepConfig duplicate() {
    	// The workspace date script and its language are copied separately after the common
    	// attributes. A copy built without these two lines would keep neither the script nor its
    	// language.
    	CCBaseSnapshotPopulateWorkspaceStepConfig result = new CCBaseSnapshotPopulateWorkspaceStepConfig();
        duplicateCommonAttributes(result);
        result.setWorkspaceDateScript(getWorkspaceDateScript());
        result.setWorkspaceDateScriptLanguage(getWorkspaceDateScriptLanguage());
        return result;
    }
}
