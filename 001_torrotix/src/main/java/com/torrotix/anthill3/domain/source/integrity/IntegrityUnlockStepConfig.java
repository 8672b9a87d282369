/*
 * Defines the step configuration for an Integrity unlock step. buildStep turns the config into an
 * IntegrityUnlockStep and copies the shared step attributes onto it. duplicate makes a fresh
 * config that carries only the common attributes.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.integrity.IntegrityUnlockStep;

public class IntegrityUnlockStepConfig
    extends StepConfig {
    
    /**
     * SERIAL VERSION UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public IntegrityUnlockStepConfig() {
        // Passes null to the parent constructor instead of relying on an implicit no-argument
        // super call. The Mercurial configs below use the implicit call.
        super(null);
    }
    
    /**
     * Constructor
     */
    protected IntegrityUnlockStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        IntegrityUnlockStep result = new IntegrityUnlockStep(this);
        // The step is built first and then given the shared attributes, because
        // copyCommonStepAttributes needs an existing step to write to.
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        IntegrityUnlockStepConfig result = new IntegrityUnlockStepConfig();
        // Only common attributes exist to copy, since this config declares no fields of its own.
        duplicateCommonAttributes(result);
        return result;
    }
}
