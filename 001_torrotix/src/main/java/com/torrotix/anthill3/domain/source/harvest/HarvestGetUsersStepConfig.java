/*
 * Holds settings for a get-users step without adding fields to GetUsersStepConfig. buildStep
 * creates a HarvestGetUsersStep and copies the common step attributes onto it, and duplicate
 * produces a fresh instance carrying only the common config attributes.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.harvest.HarvestGetUsersStep;

public class HarvestGetUsersStepConfig extends GetUsersStepConfig {
	private static final long serialVersionUID = 6970320446428379175L;

    public HarvestGetUsersStepConfig() {
        super();
    }
    
    protected HarvestGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }

    public Step buildStep() {
        HarvestGetUsersStep result = new HarvestGetUsersStep(this);
        copyCommonStepAttributes(result);
        
        return result;        
    }
    
    public StepConfig duplicate() {
    	HarvestGetUsersStepConfig result = new HarvestGetUsersStepConfig();
        
        duplicateCommonAttributes(result);
        
        // nothing else to copy ...
        
        return result;
    }
}
