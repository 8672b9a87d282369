/*
 * Configuration for the TFS create-workspace step, extending StepConfig directly rather than a
 * source-specific base. It builds a TfsCreateWorkspaceStep and duplicates itself using only the
 * common attributes.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.tfs.TfsCreateWorkspaceStep;

public class TfsCreateWorkspaceStepConfig extends StepConfig {

    private static final long serialVersionUID = 1L;
    
    /**
     * Persistence constructor.
     */
    public TfsCreateWorkspaceStepConfig() {
        // Passing null selects a StepConfig constructor with an object parameter, not the boolean
        // one the protected constructor uses.
        super(null);
    }
    
    protected TfsCreateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public Step buildStep() {
        TfsCreateWorkspaceStep result = new TfsCreateWorkspaceStep(this);
        
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        TfsCreateWorkspaceStepConfig result = new TfsCreateWorkspaceStepConfig();
        
        // No fields of its own exist, so the common attributes make up the whole copy.
        duplicateCommonAttributes(result);

        return result;
    }
}
