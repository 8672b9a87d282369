/*
 * Changelog step configuration for a TFS source. buildStep hands this config to a
 * TfsGetChangeLogStep and copies the shared step attributes onto it. duplicate copies the common
 * attributes and then every changelog setting inherited from GetChangelogStepConfig.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.tfs.TfsGetChangeLogStep;

/**
 * This class represents the configuration for a changelog step
 * for an Tfs source config
 */
public class TfsGetChangelogStepConfig extends GetChangelogStepConfig {
    private static final long serialVersionUID = 1L;

    /**
     * Persistence constructor.
     */
    public TfsGetChangelogStepConfig() {
    }
    
    /**
     * Persistence constructor.
     */
    protected TfsGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public Step buildStep() {
        TfsGetChangeLogStep result = new TfsGetChangeLogStep(this);
        
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        TfsGetChangelogStepConfig result = new TfsGetChangelogStepConfig();
        
        duplicateCommonAttributes(result);
        // Six inherited settings must be copied one by one: start date and status, their scripts,
        // and the two script languages. Any setting later added to the base class would be missing
        // from duplicates unless it is also copied here.
        result.setStartDate(getStartDate());
        result.setStartDateScript(getStartDateScript());
        result.setStartStatus(getStartStatus());
        result.setStartStatusScript(getStartStatusScript());
        result.setStatusScriptLanguage(getStatusScriptLanguage());
        result.setDateScriptLanguage(getDateScriptLanguage());
        return result;
    }
}
