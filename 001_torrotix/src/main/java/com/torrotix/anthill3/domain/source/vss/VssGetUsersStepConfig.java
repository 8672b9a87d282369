/*
 * Holds the configuration for the VSS step that gathers users. buildStep wraps this config in a
 * VssGetUsersStep with the shared step attributes copied on, and duplicate makes a new config that
 * copies only the common attributes.
 */
package com.torrotix.anthill3.domain.source.vss;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.vss.VssGetUsersStep;

public class VssGetUsersStepConfig
extends GetUsersStepConfig {
    /** Persistent class UID */
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Create an instance.
     */
    public VssGetUsersStepConfig() {
        super();
    }

    /**
     * Create an instance.
     */
    protected VssGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.GetUsersStepConfig#buildStep()
     */
    public Step buildStep() {
        // The step is built around this config, and copyCommonStepAttributes then copies the
        // shared settings onto it.
        VssGetUsersStep result = new VssGetUsersStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.SourceStepConfig#duplicate()
     */
    public StepConfig duplicate() {
        // Only the common attributes are copied; a setting added to this class would need its own
        // copy line here.
        VssGetUsersStepConfig result = new VssGetUsersStepConfig();
        duplicateCommonAttributes(result);
        return result;
    }
}
