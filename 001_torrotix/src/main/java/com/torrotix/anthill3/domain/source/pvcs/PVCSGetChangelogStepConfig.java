/*
 * Step config for fetching a PVCS change log; it builds a PVCSGetChangeLogStep that receives the
 * config and then the common step attributes. The public constructor sets the default post-process
 * script from the factory, and the isNew constructor leaves it to the superclass.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.script.PostProcessScriptFactory;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.pvcs.PVCSGetChangeLogStep;

public class PVCSGetChangelogStepConfig extends GetChangelogStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    public PVCSGetChangelogStepConfig() {
        setPostProcessScript(PostProcessScriptFactory.getInstance().restorePerforceDefaultHandle());
    }
    
    protected PVCSGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }


    // ---------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------

    @Override
    public Step buildStep() {
        PVCSGetChangeLogStep result = new PVCSGetChangeLogStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }

    @Override
    public StepConfig duplicate() {
        // After the common attributes, the copy receives the start settings inherited from
        // GetChangelogStepConfig: the start date and status, the scripts that compute them, and
        // each script's language. A field added to the superclass is only copied if a line for it
        // is added here.
        PVCSGetChangelogStepConfig result = new PVCSGetChangelogStepConfig();
        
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
