/*
 * Configures the Vault cleanup step. buildStep creates a VaultCleanupStep bound to this config and
 * copies the shared step attributes onto it. duplicate returns an unsaved copy with only the
 * common attributes, since this class declares no fields of its own.
 */
package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.vault.VaultCleanupStep;

/**
 * Config object for executing the VaultCleanupStep
 */
public class VaultCleanupStepConfig
    extends CleanupStepConfig
{
    /** SVUID */
    private static final long serialVersionUID = 6970320446428379175L;


    /**
     * Constructor for non-persistent use 
     */
    public VaultCleanupStepConfig() {
        super();
    }
    
    protected VaultCleanupStepConfig(boolean isNew) {
        super(isNew);
    }
   
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        VaultCleanupStep result = new VaultCleanupStep(this);

        copyCommonStepAttributes(result);
        
        return result;
    }

    @Override
    public StepConfig duplicate() {
        VaultCleanupStepConfig result = new VaultCleanupStepConfig();

        duplicateCommonAttributes(result);
        
        return result;
    }
}
