/*
 * Configuration for the TFS delete-workspace step, extending StepConfig directly. It builds a
 * TfsDeleteWorkspaceStep from itself and duplicates itself using only the common attributes.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.tfs.TfsDeleteWorkspaceStep;

public class TfsDeleteWorkspaceStepConfig extends StepConfig {
    private static final long serialVersionUID = 1L;
    
    /**
     * Persistence constructor.
     */
    public TfsDeleteWorkspaceStepConfig() {
        // Passing null selects a StepConfig constructor with an object parameter, not the boolean
        // one used below.
        super(null);
    }
    
    protected TfsDeleteWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public Step buildStep() {
        TfsDeleteWorkspaceStep result = new TfsDeleteWorkspaceStep(this);
        
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        TfsDeleteWorkspaceStepConfig result = new TfsDeleteWorkspaceStepConfig();
        
        // The class adds no state, so copying the common attributes completes the duplicate.
        duplicateCommonAttributes(result);

        return result;
    }
}
