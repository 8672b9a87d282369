/*
 * Holds a RallyBuildStatusIntegration, with its build-definition id, duration, success flag,
 * message and label, as step configuration, and builds a RallyBuildStatusStep from it. Unlike the
 * add-comments and bug-report configs, it extends IntegrationStepConfig directly. Both buildStep
 * and duplicate cast getIntegration() back to RallyBuildStatusIntegration.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.IntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.rally.RallyBuildStatusStep;

public class RallyBuildStatusIntegrationStepConfig
        extends IntegrationStepConfig {
    private static final long serialVersionUID = -2691507039327348609L;

    //**********************************************************************************************
    // CONSTRUCTION
    //**********************************************************************************************

    public RallyBuildStatusIntegrationStepConfig() {
        // A default-constructed config gets a new integration with isSuccess false and every
        // string field null.
        super(new RallyBuildStatusIntegration());
    } // end constructor


    /**
     * @param publisher Publisher for this step. Must not be null.
     */
    public RallyBuildStatusIntegrationStepConfig(RallyBuildStatusIntegration publisher) {
        super(publisher);
    } // end constructor


    protected RallyBuildStatusIntegrationStepConfig(boolean isNew) {
        super(isNew);
    } // end constructor



    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************

    public Step buildStep() {
        RallyBuildStatusStep step =
            new RallyBuildStatusStep((RallyBuildStatusIntegration)getIntegration());
        // Common attributes are copied onto the step object itself, so they can only be applied
        // once the step exists.
        copyCommonStepAttributes(step);
        return step;
    } // end buildStep()


    @SuppressWarnings("unchecked")
    public StepConfig duplicate() {
        RallyBuildStatusIntegrationStepConfig result =
          new RallyBuildStatusIntegrationStepConfig((RallyBuildStatusIntegration)getIntegration().duplicate());
        duplicateCommonAttributes(result);
        return result;
    } // end duplicate()


} // end class RallyBuildStatusIntegrationStepConfig
