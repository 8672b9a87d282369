/*
 * Holds cleanup step settings and builds a HarvestCleanupStep from them. It adds no fields to
 * CleanupStepConfig, so buildStep only copies the common step attributes onto the new step, and
 * duplicate only copies the common config attributes into a fresh instance.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.harvest.HarvestCleanupStep;

public class HarvestCleanupStepConfig extends CleanupStepConfig {
	private static final long serialVersionUID = 6970320446428379175L;


    
    public HarvestCleanupStepConfig() {
        super();
    }
    
    protected HarvestCleanupStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public Step buildStep() {
        HarvestCleanupStep result = new HarvestCleanupStep(this);
        copyCommonStepAttributes(result);
        
        return result;        
    }    
    
    public StepConfig duplicate() {
        HarvestCleanupStepConfig result = new HarvestCleanupStepConfig();
        
        duplicateCommonAttributes(result);
        
        // nothing else to copy ...
        
        return result;
    }
}
