/*
 * Configuration for the Synergy get-users step. It holds no settings beyond those inherited, so
 * buildStep produces a SynergyGetUsersStep carrying only the common step attributes, and duplicate
 * copies only those attributes.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.synergy.SynergyGetUsersStep;

public class SynergyGetUsersStepConfig 
    extends GetUsersStepConfig {
        
    /*
     * Constructors
     */
    public SynergyGetUsersStepConfig() {
    	
        // call the default constructor
        super();
    }
    
    /**
     * Forwards the new-or-loaded flag to the parent; a loaded config is created with false.
     */
    protected SynergyGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /*
     * Public methods
     */   
    public Step buildStep() {
        // No reference to this config is passed to the step, so it gets nothing beyond
        // copyCommonStepAttributes.
        SynergyGetUsersStep result = new SynergyGetUsersStep();
        copyCommonStepAttributes(result);
        return result;
    }
    
    public StepConfig duplicate() {
        SynergyGetUsersStepConfig result = new SynergyGetUsersStepConfig();
        duplicateCommonAttributes(result);
        return result;
    }
}
