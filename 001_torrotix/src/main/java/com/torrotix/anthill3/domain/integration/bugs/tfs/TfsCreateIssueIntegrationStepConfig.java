/*
 * Couples a TfsCreateIssueIntegration, which carries a work-item type besides the create-issue
 * fields, to a step configuration. buildStep produces a TfsCreateIssueStep over the held
 * integration and then copies the common step attributes. duplicate builds a new configuration
 * around a duplicate of the integration and then copies the common configuration attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.tfs.TfsCreateIssueStep;

/**
 * The step config for the TfsCreateIssueStep.
 */
public class TfsCreateIssueIntegrationStepConfig
        extends CreateIssueIntegrationStepConfig {

    /**
     * Constructor
     */
    public TfsCreateIssueIntegrationStepConfig() {
        // The no-argument form starts with a fresh integration whose type stays null until setType
        // is called.
        super(new TfsCreateIssueIntegration());
    }


    /**
     * Constructor
     *
     * @param integration
     */
    public TfsCreateIssueIntegrationStepConfig(TfsCreateIssueIntegration integration) {
        super(integration);
    }

    /**
     * Constructor passing the given flag on to the superclass.
     */
    protected TfsCreateIssueIntegrationStepConfig(boolean dummyValue) {
        super(dummyValue);
    }


    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        TfsCreateIssueStep step =
                new TfsCreateIssueStep(
                        (TfsCreateIssueIntegration) getIntegration());

        copyCommonStepAttributes(step);
        return step;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        TfsCreateIssueIntegrationStepConfig result =
                new TfsCreateIssueIntegrationStepConfig(
                        (TfsCreateIssueIntegration) getIntegration().duplicate());

        duplicateCommonAttributes(result);
        return result;
    }
}
