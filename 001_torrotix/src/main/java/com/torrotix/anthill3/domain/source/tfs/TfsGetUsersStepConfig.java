/*
 * Get-users step configuration for a TFS source. It builds a TfsGetUsersStep that holds this
 * config and duplicates itself by copying only the attributes common to all step configs.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.tfs.TfsGetUsersStep;

public class TfsGetUsersStepConfig extends GetUsersStepConfig {
    private static final long serialVersionUID = 1L;

    /**
     * Persistence constructor.
     */
    public TfsGetUsersStepConfig() {
    }
    
    /**
     * Persistence constructor.
     */
    protected TfsGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        // The new step keeps this config, and the shared attributes are copied onto it afterwards.
        TfsGetUsersStep result = new TfsGetUsersStep(this);
        
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        TfsGetUsersStepConfig result = new TfsGetUsersStepConfig();
        
        // No users-specific settings are copied, because neither this class nor the code shown
        // declares any.
        duplicateCommonAttributes(result);
        return result;
    }
}
