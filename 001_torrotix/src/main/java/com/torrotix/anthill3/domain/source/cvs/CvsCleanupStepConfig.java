package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.cvs.CvsCleanupStep;

/**
 * Config object for CVS CleanupStep.
 */
public class CvsCleanupStepConfig
extends CleanupStepConfig {
    
    /**
     * Class serialization id
     */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Construct a new empty CVS CleanupStep config.
     */
    public CvsCleanupStepConfig() {
        super();
    }

    /**
     * Constructor for Persistence.
     * @param isNew flag for marking this a new persistent.
     */
    protected CvsCleanupStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Construct a new CvsCleanupStep based on this object.
     */
    public Step buildStep() {
        // Builds the CVS cleanup step from this config, then copies the attributes shared by all
        // steps onto it before returning.
        CvsCleanupStep result = new CvsCleanupStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.PersistentObject#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        // This config declares no fields of its own, so the copy needs only the common attributes.
        CvsCleanupStepConfig result = new CvsCleanupStepConfig();
        
        duplicateCommonAttributes(result);
        
        return result;
    }
}
