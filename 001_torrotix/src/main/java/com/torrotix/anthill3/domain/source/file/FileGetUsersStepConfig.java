/*
 * Configures the get-users step for file-based sources. buildStep wraps this config in a
 * FileGetUsersStep and copies the shared step attributes onto it. duplicate copies only the common
 * attributes into a new instance, because this class declares no settings of its own.
 */
package com.torrotix.anthill3.domain.source.file;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.file.FileGetUsersStep;

public class FileGetUsersStepConfig extends GetUsersStepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    
    public FileGetUsersStepConfig() {
        super();
    }

    protected FileGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public Step buildStep() {
        FileGetUsersStep result = new FileGetUsersStep(this);
        
        copyCommonStepAttributes(result);
        
        return result;
    }
    
    @Override
    public StepConfig duplicate() {
        FileGetUsersStepConfig result = new FileGetUsersStepConfig();
        
        duplicateCommonAttributes(result);
        
        return result;
    }
}
