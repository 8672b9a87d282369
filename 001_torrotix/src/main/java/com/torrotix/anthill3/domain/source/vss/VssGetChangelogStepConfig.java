/*
 * Holds the configuration for fetching the VSS change log. buildStep wraps this config in a
 * VssGetChangeLogStep with the shared step attributes copied on, and duplicate produces a separate
 * config with the same change-log settings.
 */
package com.torrotix.anthill3.domain.source.vss;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.vss.VssGetChangeLogStep;

public class VssGetChangelogStepConfig extends GetChangelogStepConfig {
    /** Persistent class UID */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Create an instance.
     */
    public VssGetChangelogStepConfig() {
        super();
    }

    /**
     * Create an instance.
     */
    protected VssGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.GetChangelogStepConfig#buildStep()
     */
    public Step buildStep() {
        // The step receives this config, and copyCommonStepAttributes transfers the shared step
        // settings onto it.
        VssGetChangeLogStep result = new VssGetChangeLogStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.SourceStepConfig#duplicate()
     */
    public StepConfig duplicate() {
        // Beyond the common attributes, the copy takes the start date, the start status, their
        // scripts and both script languages; a new field on the change-log config must also be
        // copied here, or duplicates lose it.
        VssGetChangelogStepConfig result = new VssGetChangelogStepConfig();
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
