/*
 * Wraps a TfsAddCommentsIntegration in a step configuration and supplies a new integration when
 * the no-argument constructor is used. buildStep creates a TfsAddCommentsStep over the
 * configuration's integration and copies the common step attributes onto it. duplicate builds a
 * new configuration around a duplicate of the integration before copying the common configuration
 * attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.tfs.TfsAddCommentsStep;

public class TfsAddCommentsIntegrationStepConfig extends AddCommentsIntegrationStepConfig {

    /**
     * Constructor
     */
    public TfsAddCommentsIntegrationStepConfig() {
	super(new TfsAddCommentsIntegration());
    }


    /**
     * Constructor
     *
     * @param integration
     */
    public TfsAddCommentsIntegrationStepConfig(TfsAddCommentsIntegration integration) {
	super(integration);
    }

    /**
     * Constructor passing the given flag on to the superclass.
     */
    protected TfsAddCommentsIntegrationStepConfig(boolean dummyValue) {
	super(dummyValue);
    }


    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
	// The cast requires getIntegration() to hold a TfsAddCommentsIntegration; any other type
	// throws ClassCastException.
	TfsAddCommentsStep step = new TfsAddCommentsStep((TfsAddCommentsIntegration) getIntegration());

	copyCommonStepAttributes(step);
	return step;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
	TfsAddCommentsIntegrationStepConfig result = new TfsAddCommentsIntegrationStepConfig((TfsAddCommentsIntegration) getIntegration()
		.duplicate());

	duplicateCommonAttributes(result);
	return result;
    }
}
