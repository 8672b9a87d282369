package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.accurev.newworkspace.AccurevRemoveWorkspaceStep;

/**
 * This class extends the StepConfig class
 * This class creates a wrapper for the AccurevRemoveWorkspaceStep, which is used during the build
 * to remove a workspace
 * 
 *
 */
public class AccurevRemoveWorkspaceStepConfig extends StepConfig {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;
    
    /**
     * Empty Constructor
     */
    public AccurevRemoveWorkspaceStepConfig() {
       super(null);
    }

    /**
     * Protected Constructor
     * @param isNew True if this is a new class
     */
    protected AccurevRemoveWorkspaceStepConfig(boolean isNew) {
       super(isNew);
    }
    
    /**
     * Get the name
     * @return the name
     */ 
    public String getName() {
       // Falls back to "Remove Workset" when no name is set, so this never returns null.
       String result = super.getName();
       if (result == null) {
           result = "Remove Workset";
       }
       return result;
    }

    /**
     * Build an accurev remove workspace step
     * @return the build step
     */
    public Step buildStep() {
       AccurevRemoveWorkspaceStep step = new AccurevRemoveWorkspaceStep(this);
       copyCommonStepAttributes(step);
       return step;
    }
    
    /**
     * Duplicate this remove workspace step config
     * @return the duplicated object
     */
    public StepConfig duplicate() {
       // There are no fields of its own, so the common attributes make up the whole duplicate.
       AccurevRemoveWorkspaceStepConfig result = new AccurevRemoveWorkspaceStepConfig();
       duplicateCommonAttributes(result);
       return result;
    }
    
}
