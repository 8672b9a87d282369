/*
 * Configures the Vault changelog step. buildStep creates a VaultGetChangeLogStep bound to this
 * config and copies the shared step attributes onto it. duplicate copies the common attributes,
 * then explicitly copies the start date and start status, the scripts that supply them and the
 * language of each script.
 */
package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.vault.VaultGetChangeLogStep;

/**
 * Config object for executing the VaultGetChangeLogStep
 */
public class VaultGetChangelogStepConfig
    extends GetChangelogStepConfig
{
    /** SVUID */
    private static final long serialVersionUID = 6970320446428379175L;


    /**
     * Constructor for non-persistent use 
     */
    public VaultGetChangelogStepConfig() {
        super();
    }
    
    protected VaultGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.GetChangelogStepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        // The step receives this config itself, so it reads the start settings from here when it
        // runs.
        VaultGetChangeLogStep result = new VaultGetChangeLogStep(this);

        copyCommonStepAttributes(result);
        
        return result;
    }
    
    @Override
    public StepConfig duplicate() {
        VaultGetChangelogStepConfig result = new VaultGetChangelogStepConfig();
        
        duplicateCommonAttributes(result);
        result.setStartDate(getStartDate());
        result.setStartDateScript(getStartDateScript());
        result.setStartStatus(getStartStatus());
        result.setStartStatusScript(getStartStatusScript());
        result.setStatusScriptLanguage(getStatusScriptLanguage());
        result.setDateScriptLanguage(getDateScriptLanguage());
        
        return result;
    }
}
