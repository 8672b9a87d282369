/*
 * Configures the changelog step for file-based sources. buildStep creates a FileGetChangeLogStep
 * bound to this config and copies the shared step attributes onto it. duplicate produces a new
 * config carrying the common attributes plus the start settings.
 */
package com.torrotix.anthill3.domain.source.file;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.file.FileGetChangeLogStep;

public class FileGetChangelogStepConfig extends GetChangelogStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    
    public FileGetChangelogStepConfig() {
        super();
    }

    protected FileGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public Step buildStep() {
        FileGetChangeLogStep result = new FileGetChangeLogStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }

    @Override
    public StepConfig duplicate() {
        FileGetChangelogStepConfig result = new FileGetChangelogStepConfig();
        
        duplicateCommonAttributes(result);
        
        // Besides the common attributes, the copy gets the start date, start status, their scripts
        // and both script languages. A field added to this class must be copied here too, or
        // duplicates will lose it.
        result.setStartDate(getStartDate());
        
        result.setStartDateScript(getStartDateScript());
        result.setStartStatus(getStartStatus());
        result.setStartStatusScript(getStartStatusScript());
        
        result.setStatusScriptLanguage(getStatusScriptLanguage());
        result.setDateScriptLanguage(getDateScriptLanguage());

        return result;
    }
}
