/*
 * Holds the configuration for the VSS cleanup step. buildStep turns this config into a
 * VssCleanupStep carrying the shared step attributes, and duplicate makes a fresh config that
 * copies only the attributes common to source steps, since this class declares no fields of its
 * own.
 */
package com.torrotix.anthill3.domain.source.vss;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.vss.VssCleanupStep;

public class VssCleanupStepConfig extends CleanupStepConfig {
    /** Persistent class UID */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Create an instance.
     */
    public VssCleanupStepConfig() {
        super();
    }

    /**
     * Create an instance.
     */
    protected VssCleanupStepConfig(boolean isNew) {
        // Protected, so only this package and subclasses can pass the isNew flag, which goes
        // unchanged to CleanupStepConfig.
        super(isNew);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.CleanupStepConfig#buildStep()
     */
    public Step buildStep() {
        // The step is built around this config, and copyCommonStepAttributes then copies the
        // shared settings onto it.
        VssCleanupStep result = new VssCleanupStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.SourceStepConfig#duplicate()
     */
    public StepConfig duplicate() {
        VssCleanupStepConfig result = new VssCleanupStepConfig();
        duplicateCommonAttributes(result);
        return result;
    }
}
