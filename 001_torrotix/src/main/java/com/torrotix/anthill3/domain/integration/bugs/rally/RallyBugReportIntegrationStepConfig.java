/*
 * Wraps a RallyBugReportIntegration as step configuration and produces a
 * RallyBugReportPublisherStep from it on demand. Both buildStep and duplicate read the integration
 * back through getIntegration and cast it. The held integration must therefore be a
 * RallyBugReportIntegration, or those calls fail with a ClassCastException.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.rally.RallyBugReportPublisherStep;

public class RallyBugReportIntegrationStepConfig
extends BugReportIntegrationStepConfig {
    private static final long serialVersionUID = -2691507039327348609L;

    //**********************************************************************************************
    // CONSTRUCTION
    //**********************************************************************************************

    public RallyBugReportIntegrationStepConfig() {
        // The no-argument form supplies a new default integration, so a config made this way
        // already holds one.
        super(new RallyBugReportIntegration());
    } // end constructor


    /**
     * @param publisher Publisher for this step. Must not be null.
     */
    public RallyBugReportIntegrationStepConfig(RallyBugReportIntegration publisher) {
        super(publisher);
    } // end constructor


    protected RallyBugReportIntegrationStepConfig(boolean isNew) {
        super(isNew);
    } // end constructor



    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************

    public Step buildStep() {
        RallyBugReportPublisherStep step =
            new RallyBugReportPublisherStep((RallyBugReportIntegration)getIntegration());
        // Shared step attributes are applied only after the step has been created around the
        // integration.
        copyCommonStepAttributes(step);
        return step;
    } // end buildStep()


    @SuppressWarnings("unchecked")
    public StepConfig duplicate() {
        RallyBugReportIntegrationStepConfig result =
            new RallyBugReportIntegrationStepConfig((RallyBugReportIntegration)getIntegration().duplicate());
        duplicateCommonAttributes(result);
        return result;
    } // end duplicate()


} // end class RallyBugReportIntegrationStepConfig
