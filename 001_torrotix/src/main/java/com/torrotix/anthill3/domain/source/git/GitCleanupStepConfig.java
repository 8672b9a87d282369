/*
 * Configures the cleanup step for Git sources: buildStep turns the saved config into a runnable
 * GitCleanupStep and duplicate yields a fresh copy; it keeps no Git-specific settings, so only the
 * attributes shared by all step configs travel either way.
 */
package com.torrotix.anthill3.domain.source.git;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.git.GitCleanupStep;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name = "step-config") 
public class GitCleanupStepConfig extends CleanupStepConfig {
    
    private static final long serialVersionUID = 1L;

    public GitCleanupStepConfig() {
    }


    protected GitCleanupStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Build a BuildStep for the config
     */
    @Override
    public Step buildStep() {
        // The step gets no reference to this config; only the common attributes set by
        // copyCommonStepAttributes reach it.
        GitCleanupStep result = new GitCleanupStep();
        copyCommonStepAttributes(result);
        return result;
    }
    
    
    /**
     * Create an unsaved duplicate of the step config
     */
    @Override
    public StepConfig duplicate() {
        GitCleanupStepConfig result = new GitCleanupStepConfig();
        duplicateCommonAttributes(result);
        return result;
    }
}
