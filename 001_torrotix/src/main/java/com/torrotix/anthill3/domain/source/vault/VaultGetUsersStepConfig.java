/*
 * Configures the Vault get-users step. buildStep creates a VaultGetUsersStep bound to this config
 * and copies the shared step attributes onto it. duplicate returns an unsaved copy carrying only
 * the common attributes, since this class declares no fields.
 */
package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.vault.VaultGetUsersStep;

/**
 * Config object for executing the VaultGetUsersStep
 */
public class VaultGetUsersStepConfig
    extends GetUsersStepConfig
{
    /** SVUID */
    private static final long serialVersionUID = 6970320446428379175L;


    /**
     * Constructor for non-persistent use 
     */
    public VaultGetUsersStepConfig() {
        super();
    }
    
    protected VaultGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        VaultGetUsersStep result = new VaultGetUsersStep(this);

        copyCommonStepAttributes(result);
        
        return result;
    }

    @Override
    public StepConfig duplicate() {
        VaultGetUsersStepConfig result = new VaultGetUsersStepConfig();
        
        duplicateCommonAttributes(result);
        
        return result;
    }
}
