package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.harvest.HarvestPopulateWorkspaceStep;

/**
 * Harvest populate workspace step config. It adds a process name and a clean-workspace flag to the
 * inherited workspace settings.
 */
public class HarvestPopulateWorkspaceStepConfig extends PopulateWorkspaceStepConfig  {

    /** 
     * Generated serial version UID
     */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     *  persisted members
     */
    private String processName = null;
    private boolean cleanWorkspace = false;
    
    /**
     * constructor
     */
    public HarvestPopulateWorkspaceStepConfig() {
    }
    
    /**
     * Constructor
     * @param isNew
     */
    protected HarvestPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Returns the process name, null if none.
     * @return text - The process name; null if none.
     */
    public String getProcessName() {
        return processName;
    }

    /**
     * Specifies a process name.
     * @param processName - The new process name; null if none.
     */
    public void setProcessName(String processName) {
        // Marks the config dirty on every call, even when the value is unchanged.
        setDirty();
        this.processName = processName;
    }
    
    public boolean getCleanWorkspace() {
        return cleanWorkspace;
    }

    public void setCleanWorkspace(boolean clean) {
        // Only an actual change marks the config dirty. Setting the same value leaves the dirty
        // state as it was.
        if (cleanWorkspace != clean) {
            cleanWorkspace = clean;
            setDirty();
        }
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        HarvestPopulateWorkspaceStep result = new HarvestPopulateWorkspaceStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        // Copies the workspace date script and its language, the process name and the clean flag.
        // New fields need a line here.
        HarvestPopulateWorkspaceStepConfig result = new HarvestPopulateWorkspaceStepConfig();
        this.duplicateCommonAttributes(result);
        result.setWorkspaceDateScript(getWorkspaceDateScript());
        result.setWorkspaceDateScriptLanguage(getWorkspaceDateScriptLanguage());
        result.setProcessName(getProcessName());
        result.setCleanWorkspace(getCleanWorkspace());
        return result;
    }
}
