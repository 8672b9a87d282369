/*
 * Configures a VersionOne create-issue step around one VersionOneCreateIssueIntegration. The
 * constructors supply the integration, and buildStep wraps it in a VersionOneCreateIssueStep.
 * duplicate builds a new config from the integration's duplicate() result and then copies the
 * common attributes. The casts in buildStep and duplicate require the held integration to be a
 * VersionOneCreateIssueIntegration.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.versionone.VersionOneCreateIssueStep;

/**
 * VersionOneCreateIssueIntegrationStepConfig The integration step config for version one create issue step.
 */
public class VersionOneCreateIssueIntegrationStepConfig extends CreateIssueIntegrationStepConfig {

    /**
     * Constructor.
     */
    public VersionOneCreateIssueIntegrationStepConfig() {
        super(new VersionOneCreateIssueIntegration());
    }


    /**
     * Constructor.
     */
    public VersionOneCreateIssueIntegrationStepConfig(VersionOneCreateIssueIntegration publisher) {
        super(publisher);
    }


    /*
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        // The step is given this config's own integration object, not a duplicate of it.
        VersionOneCreateIssueStep step =
                new VersionOneCreateIssueStep((VersionOneCreateIssueIntegration) getIntegration());

        copyCommonStepAttributes(step);

        return step;
    }


    /*
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        VersionOneCreateIssueIntegrationStepConfig result =
                new VersionOneCreateIssueIntegrationStepConfig(
                (VersionOneCreateIssueIntegration) getIntegration().duplicate());

        // duplicateCommonAttributes must run after the constructor above, because it copies onto
        // the finished result object.
        duplicateCommonAttributes(result);

        return result;
    }


    /**
     * The constructor used by persistence.
     *
     * @param isNew true if the object is new.
     */
    protected VersionOneCreateIssueIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
}
