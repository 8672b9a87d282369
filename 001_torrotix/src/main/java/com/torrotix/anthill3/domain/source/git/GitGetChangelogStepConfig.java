/*
 * Holds the Git changelog step settings inherited from GetChangelogStepConfig and turns them
 * either into a GitGetChangeLogStep that is handed this config or into an independent copy of
 * itself.
 */
package com.torrotix.anthill3.domain.source.git;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.git.GitGetChangeLogStep;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

/**
 * Configuration for a {@link GitGetChangeLogStep}.
 */
@XMLSerializableElement(name = "step-config") 
public class GitGetChangelogStepConfig extends GetChangelogStepConfig{

    private static final long serialVersionUID = 1L;
    
    public GitGetChangelogStepConfig() {
    }

    protected GitGetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Build a BuildStep for the config
     */
    @Override
    public Step buildStep() {
        // The config itself is passed to the step, and the inherited helper then copies the shared
        // attributes onto it.
        GitGetChangeLogStep result = new GitGetChangeLogStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    
    /**
     * Create an unsaved duplicate of the step config
     */
    @Override
    public StepConfig duplicate() {
        GitGetChangelogStepConfig result = new GitGetChangelogStepConfig();
        duplicateCommonAttributes(result);
        
        // Beyond the common attributes, the changelog window is copied: start date and start
        // status, each with its script, plus the script language for each kind of script.
        result.setStartDate(getStartDate());
        result.setStartDateScript(getStartDateScript());
        result.setStartStatus(getStartStatus());
        result.setStartStatusScript(getStartStatusScript());
        result.setStatusScriptLanguage(getStatusScriptLanguage());
        result.setDateScriptLanguage(getDateScriptLanguage());
        
        return result;
    }
}
