/*
 * Configuration for a ClearCase populate-workspace step with no fields of its own. buildStep hands
 * the config to a ClearCasePopulateWorkspaceStep and then copies the common step attributes onto
 * that step. duplicate builds a fresh instance, copies the common attributes, and then copies the
 * inherited workspace date script and its script language through their setters.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.clearcase.ucm.snapshot.existingview.ClearCasePopulateWorkspaceStep;

public class CCPopulateWorkspaceStepConfig extends PopulateWorkspaceStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    public CCPopulateWorkspaceStepConfig() {

    }

    protected CCPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        final ClearCasePopulateWorkspaceStep result = new ClearCasePopulateWorkspaceStep(this);
        this.copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        final CCPopulateWorkspaceStepConfig result = new CCPopulateWorkspaceStepConfig();
        this.duplicateCommonAttributes(result);
        result.setWorkspaceDateScript(getWorkspaceDateScript());
        result.setWorkspaceDateScriptLanguage(getWorkspaceDateScriptLanguage());
        return result;
    }
}
