/*
 * Configuration for the Synergy changelog step. buildStep hands this config to a new
 * SynergyGetChangeLogStep and copies the common step attributes onto it. duplicate produces an
 * independent config with the same start settings.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.synergy.SynergyGetChangeLogStep;

public class SynergyGetChangelogStepConfig 
    extends GetChangelogStepConfig {
        
    /*
     * Constructors
     */
    public SynergyGetChangelogStepConfig() {
        super();
    }
    
    protected SynergyGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /*
     * Public methods
     */   
    public Step buildStep() {
        // The step is given this config itself, so it can read the start date and status settings
        // held by the inherited changelog config.
        SynergyGetChangeLogStep result = new SynergyGetChangeLogStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        SynergyGetChangelogStepConfig result = new SynergyGetChangelogStepConfig();
        duplicateCommonAttributes(result);
        // Each start value is copied with its script and that script's language, so the copy
        // resolves its starting date and status the same way. Omitting one pair would leave the
        // copy with a value but no matching script language, or the reverse.
        result.setStartDate(this.getStartDate());
        result.setStartDateScript(this.getStartDateScript());
        result.setStartStatus(this.getStartStatus());
        result.setStartStatusScript(this.getStartStatusScript());
        result.setStatusScriptLanguage(this.getStatusScriptLanguage());
        result.setDateScriptLanguage(this.getDateScriptLanguage());
        return result;
    }
}
