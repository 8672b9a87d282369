/*
 * Binds a TfsDefectReportIntegration, which returns "workItems" as its change-set property name,
 * to a step configuration. buildStep wraps the held integration in a TfsDefectReportPublisherStep
 * and then copies the common step attributes onto it. duplicate builds a new configuration around
 * a duplicate of the integration and then copies the common configuration attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.tfs.TfsDefectReportPublisherStep;

/**
 * The step config for the TfsDefectReportPublisherStep.
 */
public class TfsDefectReportIntegrationStepConfig
    extends BugReportIntegrationStepConfig {

    /**
     * Constructor
     */
    public TfsDefectReportIntegrationStepConfig() {
	super(new TfsDefectReportIntegration());
    }


    /**
     * Constructor
     *
     * @param integration
     */
    public TfsDefectReportIntegrationStepConfig(TfsDefectReportIntegration integration) {
	super(integration);
    }

    /**
     * Constructor passing the given flag on to the superclass.
     */
    protected TfsDefectReportIntegrationStepConfig(boolean dummyValue) {
	super(dummyValue);
    }


    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
	TfsDefectReportPublisherStep step =
	    new TfsDefectReportPublisherStep(
		(TfsDefectReportIntegration) getIntegration());

	copyCommonStepAttributes(step);
	return step;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
	TfsDefectReportIntegrationStepConfig result =
	    new TfsDefectReportIntegrationStepConfig(
		(TfsDefectReportIntegration) getIntegration().duplicate());

	duplicateCommonAttributes(result);
	return result;
    }
}
