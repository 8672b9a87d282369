/*
 * Wraps a RallyUpdateIssueStatusIntegration as a step configuration and produces a
 * RallyUpdateIssueStatusStep from it. buildStep passes the held integration to a new step and
 * copies the shared step attributes onto that step. duplicate first duplicates the integration,
 * wraps the result in a new configuration, and then copies the configuration-level attributes to
 * it.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.rally.RallyUpdateIssueStatusStep;

/**
 * Step configuration for updating the status of a Rally issue.
 */
//------------------------------------------------------------------------------
public class RallyUpdateIssueStatusIntegrationStepConfig
    extends ResolveIssueIntegrationStepConfig {
    
    private static final long serialVersionUID = -2691507039327348609L;

    /**
     * Constructor for the RallyUpdateIssueStatusIntegrationStepConfig object
     */
    // --------------------------------------------------------------------------
    public RallyUpdateIssueStatusIntegrationStepConfig() {
        // Every configuration made by this constructor is backed by a fresh integration whose
        // newStatus is null.
        super(new RallyUpdateIssueStatusIntegration());
    }

    
    /**
     * @param rallyUpdateIssueStatusIntegration
     */
    // --------------------------------------------------------------------------
    public RallyUpdateIssueStatusIntegrationStepConfig(
            RallyUpdateIssueStatusIntegration rallyUpdateIssueStatusIntegration) {
        super(rallyUpdateIssueStatusIntegration);
                
    }
    
    
    /**
     * Constructor for the RallyUpdateIssueStatusIntegrationStepConfig object
     * 
     * @param isNew boolean flag indicates a new persistent object
     */
    // --------------------------------------------------------------------------
    protected RallyUpdateIssueStatusIntegrationStepConfig(boolean isNew) {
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
        // The cast relies on the held integration being a RallyUpdateIssueStatusIntegration, which
        // the public constructors supply.
        RallyUpdateIssueStatusStep step = 
            new RallyUpdateIssueStatusStep((RallyUpdateIssueStatusIntegration) getIntegration());
        copyCommonStepAttributes(step);
    
        return step;
    }


    @Override
    public StepConfig duplicate() {
        // The copy is built around the result of getIntegration().duplicate(), not around the
        // original integration instance.
        RallyUpdateIssueStatusIntegrationStepConfig result = new RallyUpdateIssueStatusIntegrationStepConfig(
                                (RallyUpdateIssueStatusIntegration) getIntegration().duplicate());
        duplicateCommonAttributes(result);
        return result;
    }
}
