/*
 * Cleanup step configuration for a TFS source that builds a runnable TfsCleanupStep and copies
 * itself. It adds no fields, so both building and duplicating rely only on the common step
 * attributes.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.tfs.TfsCleanupStep;

/**
 * This class represents the configuration for a cleanup step for an Tfs Source Config.
 */
public class TfsCleanupStepConfig extends CleanupStepConfig {

    private static final long serialVersionUID = 1L;

    /** Persistence constructor. */
    public TfsCleanupStepConfig() {
    }
    
    /** Persistence constructor. */
    protected TfsCleanupStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        // The step is given this config, and the shared step attributes are copied onto it before
        // it is returned.
        TfsCleanupStep result = new TfsCleanupStep(this);
        
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        TfsCleanupStepConfig result = new TfsCleanupStepConfig();
        
        // Copying the common attributes is enough because this class declares no state beyond
        // serialVersionUID.
        duplicateCommonAttributes(result);

        return result;
    }
}
