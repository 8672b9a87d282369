/*
 * Configures a VersionOne add-comments step around one VersionOneAddCommentsIntegration. The
 * constructors supply the integration, buildStep wraps it in a VersionOneAddCommentsStep, and
 * duplicate makes a new config and copies the common attributes onto it.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.versionone.VersionOneAddCommentsStep;

/**
 * VersionOneAddCommentsIntegrationStepConfig The integration step config for version one comments step.
 */
public class VersionOneAddCommentsIntegrationStepConfig extends AddCommentsIntegrationStepConfig {

    /**
     * Constructor.
     */
    public VersionOneAddCommentsIntegrationStepConfig() {
        super(new VersionOneAddCommentsIntegration());
    }


    /**
     * Constructor.
     */
    public VersionOneAddCommentsIntegrationStepConfig(VersionOneAddCommentsIntegration publisher) {
        super(publisher);
    }


    /*
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        // The cast requires the held integration to be a VersionOneAddCommentsIntegration. The
        // step is given that same object, not a duplicate.
        VersionOneAddCommentsStep step =
                new VersionOneAddCommentsStep((VersionOneAddCommentsIntegration) getIntegration());
        // copyCommonStepAttributes copies this config's common attributes onto the new step before
        // it is returned.
        copyCommonStepAttributes(step);
        return step;
    }


    /*
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        VersionOneAddCommentsIntegrationStepConfig result =
                new VersionOneAddCommentsIntegrationStepConfig();
        duplicateCommonAttributes(result);
        return result;
    }


    /**
     * The constructor used by persistence.
     *
     * @param isNew true if the object is new.
     */
    protected VersionOneAddCommentsIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }


}
