/*
 * Configures the populate-workspace step for file-based sources. buildStep creates a
 * FilePopulateWorkspaceStep bound to this config and copies shared step attributes onto it.
 * duplicate copies the common attributes plus the workspace date script and its language.
 */
package com.torrotix.anthill3.domain.source.file;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.file.FilePopulateWorkspaceStep;

public class FilePopulateWorkspaceStepConfig extends PopulateWorkspaceStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    
    public FilePopulateWorkspaceStepConfig() {
        super();
    }
    
    protected FilePopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public Step buildStep() {
        FilePopulateWorkspaceStep result = new FilePopulateWorkspaceStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }
    
    @Override
    public StepConfig duplicate() {
        // The copy is made through the public constructor and gets the common attributes before
        // the date settings.
        FilePopulateWorkspaceStepConfig result = new FilePopulateWorkspaceStepConfig();
        
        duplicateCommonAttributes(result);
        
        // Dates
        result.setWorkspaceDateScript(getWorkspaceDateScript());
        
        result.setWorkspaceDateScriptLanguage(getWorkspaceDateScriptLanguage());
        
        return result;
    }
}
