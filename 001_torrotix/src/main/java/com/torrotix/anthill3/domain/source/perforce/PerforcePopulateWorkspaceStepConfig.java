/*
 * Settings for a Perforce populate-workspace step. Two Perforce-only flags sit on top of the
 * inherited workspace settings. buildStep wraps the config in a PerforcePopulateWorkspaceStep, and
 * duplicate copies the flags along with the workspace date script and its language. The XML
 * importer/exporter and the marshaller read and write the flags through these getters and setters.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.perforce.PerforcePopulateWorkspaceStep;

public class PerforcePopulateWorkspaceStepConfig extends PopulateWorkspaceStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Starts as true for a new config. The XML importer always overwrites it, while the marshaller
     * overwrites it only when its element has text.
     */
    private boolean forceSync = true;
    /**
     * Starts as false, and both XML paths read and write it alongside forceSync.
     */
    private boolean doNotUpdateHaveList = false;

    public PerforcePopulateWorkspaceStepConfig() {
        super();
    }

    protected PerforcePopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        PerforcePopulateWorkspaceStep result = new PerforcePopulateWorkspaceStep(this);
        copyCommonStepAttributes(result);

        return result;
    }
    
    public boolean getForceSync() {
        return forceSync;
    }

    public void setForceSync(boolean forceSync) {
        this.forceSync = forceSync;
    }
    
    public boolean getDoNotUpdateHaveList() {
        return doNotUpdateHaveList;
    }

    public void setDoNotUpdateHaveList(boolean doNotUpdateHaveList) {
        this.doNotUpdateHaveList = doNotUpdateHaveList;
    }
    
    @Override
    public StepConfig duplicate() {
        PerforcePopulateWorkspaceStepConfig result = new PerforcePopulateWorkspaceStepConfig();
        duplicateCommonAttributes(result);
        result.setWorkspaceDateScript(getWorkspaceDateScript());
        result.setWorkspaceDateScriptLanguage(getWorkspaceDateScriptLanguage());
        result.setForceSync(getForceSync());
        result.setDoNotUpdateHaveList(getDoNotUpdateHaveList());

        return result;
    }

}
