/*
 * Wraps a RallyCreateIssueIntegration as a step configuration and turns it into a runnable
 * RallyCreateIssueStep. buildStep hands the held integration to a new step and then copies the
 * shared step attributes onto it. duplicate first duplicates the integration, wraps the result in
 * a new configuration, and then copies the configuration-level attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.rally.RallyCreateIssueStep;

/**
 * Step configuration for creating a Rally issue.
 */
//------------------------------------------------------------------------------
public class RallyCreateIssueIntegrationStepConfig
    extends CreateIssueIntegrationStepConfig {
    
    private static final long serialVersionUID = -2691507039327348609L;

    /**
     * Constructor for the RallyCreateIssueIntegrationStepConfig object
     */
    // --------------------------------------------------------------------------
    public RallyCreateIssueIntegrationStepConfig() {
        super(new RallyCreateIssueIntegration());
    }

    
    /**
     * @param rallyCreateIssueIntegration
     */
    // --------------------------------------------------------------------------
    public RallyCreateIssueIntegrationStepConfig(
            RallyCreateIssueIntegration rallyCreateIssueIntegration) {
        super(rallyCreateIssueIntegration);
                
    }
    
    
    /**
     * Constructor for the RallyCreateIssueIntegrationStepConfig object
     * 
     * @param isNew boolean flag indicates a new persistent object
     */
    // --------------------------------------------------------------------------
    protected RallyCreateIssueIntegrationStepConfig(boolean isNew) {
        // Passes no integration to the superclass, unlike the other two constructors.
        super(isNew);
    }
    
    
    /**
     * Builds the step.
     * 
     * @return the step.
     */
    // --------------------------------------------------------------------------
    @Override
    public Step buildStep() {
        // The cast assumes the integration held by the superclass is a
        // RallyCreateIssueIntegration, which both public constructors supply.
        RallyCreateIssueStep step = 
            new RallyCreateIssueStep((RallyCreateIssueIntegration) getIntegration());
        copyCommonStepAttributes(step);
    
        return step;
    }


    @Override
    public StepConfig duplicate() {
        // The copy is built around whatever getIntegration().duplicate() returns, not around this
        // configuration's own integration instance.
        RallyCreateIssueIntegrationStepConfig result = new RallyCreateIssueIntegrationStepConfig(
                                (RallyCreateIssueIntegration) getIntegration().duplicate());
        duplicateCommonAttributes(result);
        return result;
    }
}
