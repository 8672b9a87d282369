/*
 * Adds one boolean setting, cleanWorkspace, to the populate-workspace step config, and builds a
 * DimensionsPopulateWorkspaceStep from it. Its setter marks the object dirty only on a real
 * change. Duplicating copies both the common attributes and this flag.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.dimensions.DimensionsPopulateWorkspaceStep;

/**
 * This is a config object for a DimensionsPopulateWorkspaceStep.
 */
public class DimensionsPopulateWorkspaceStepConfig
        extends PopulateWorkspaceStepConfig {
    /**
     * Whether the workspace is cleaned up.
     */
    private boolean cleanWorkspace = false;


    public DimensionsPopulateWorkspaceStepConfig() {
        super();
    }

    protected DimensionsPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }

    public boolean getCleanWorkspace() {
        return this.cleanWorkspace;
    }

    /**
     * Setting the current value again does nothing and leaves the object clean; only a real change
     * calls setDirty.
     */
    public void setCleanWorkspace(boolean cleanWorkspace) {
        if (this.cleanWorkspace != cleanWorkspace) {
            this.cleanWorkspace = cleanWorkspace;
            setDirty();
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        DimensionsPopulateWorkspaceStep result = new DimensionsPopulateWorkspaceStep(this);
        // The step is built from this config, so it can read cleanWorkspace, and then it receives
        // the common attributes.
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        DimensionsPopulateWorkspaceStepConfig result = new DimensionsPopulateWorkspaceStepConfig();
        duplicateCommonAttributes(result);

        // The flag is boxed here and unboxed in the setter call; a new copy starts at false, so
        // the setter marks the copy dirty only when the flag is true.
        Boolean cleanup = this.getCleanWorkspace();
        result.setCleanWorkspace(cleanup);

        return result;
    }
}
