/*
 * Holds a RallyAddCommentsIntegration as the configuration of a step and turns it into a runnable
 * RallyAddCommentsStep. Both buildStep and duplicate read the integration through getIntegration
 * and cast it back. Whatever integration the config holds must therefore be a
 * RallyAddCommentsIntegration, or either call fails with a ClassCastException.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.rally.RallyAddCommentsStep;

public class RallyAddCommentsIntegrationStepConfig
extends AddCommentsIntegrationStepConfig {
    private static final long serialVersionUID = -2691507039327348609L;

    //**********************************************************************************************
    // CONSTRUCTION
    //**********************************************************************************************

    public RallyAddCommentsIntegrationStepConfig() {
        // A config made with no arguments starts out holding a freshly constructed integration
        // rather than none.
        super(new RallyAddCommentsIntegration());
    } // end constructor


    /**
     * @param publisher Publisher for this step. Must not be null.
     */
    public RallyAddCommentsIntegrationStepConfig(RallyAddCommentsIntegration publisher) {
        super(publisher);
    } // end constructor


    protected RallyAddCommentsIntegrationStepConfig(boolean isNew) {
        super(isNew);
    } // end constructor



    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************

    public Step buildStep() {
        RallyAddCommentsStep step =
            new RallyAddCommentsStep((RallyAddCommentsIntegration)getIntegration());
        // Common step settings are copied onto the new step after construction, so the step
        // carries both the integration and the config's shared attributes.
        copyCommonStepAttributes(step);
        return step;
    } // end buildStep()


    @SuppressWarnings("unchecked")
    public StepConfig duplicate() {
        RallyAddCommentsIntegrationStepConfig result =
            new RallyAddCommentsIntegrationStepConfig((RallyAddCommentsIntegration)getIntegration().duplicate());
        duplicateCommonAttributes(result);
        return result;
    } // end duplicate()


} // end class RallyAddCommentsIntegrationStepConfig
