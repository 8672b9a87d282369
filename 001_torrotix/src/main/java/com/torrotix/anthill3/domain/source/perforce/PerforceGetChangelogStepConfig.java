/*
 * Perforce variant of the get-changelog step config. buildStep yields a PerforceGetChangeLogStep
 * bound to this config, and duplicate produces a separate config that carries the same changelog
 * settings.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.perforce.PerforceGetChangeLogStep;

public class PerforceGetChangelogStepConfig extends GetChangelogStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    public PerforceGetChangelogStepConfig() {
        super();
    }

    protected PerforceGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * 
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        PerforceGetChangeLogStep result = new PerforceGetChangeLogStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        PerforceGetChangelogStepConfig result = new PerforceGetChangelogStepConfig();
        // Besides the common attributes, the start date, start status, their two scripts and both
        // script languages are copied one by one. A setting added to the changelog config is
        // missing from copies unless it is also copied here.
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
