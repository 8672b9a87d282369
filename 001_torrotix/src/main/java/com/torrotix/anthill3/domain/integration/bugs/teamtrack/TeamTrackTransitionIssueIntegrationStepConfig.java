/*
 * Ties a TeamTrackTransitionIssueIntegration to a step configuration and creates a fresh
 * integration when none is given. buildStep turns the configuration into a runnable
 * TeamTrackTransitionIssueStep built over the held integration. duplicate builds a new
 * configuration around a duplicate of the integration and then copies the common step-config
 * attributes onto it.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.teamtrack.TeamTrackTransitionIssueStep;

public class TeamTrackTransitionIssueIntegrationStepConfig
       extends ResolveIssueIntegrationStepConfig {

    /**
     * Constructor
     */
    public TeamTrackTransitionIssueIntegrationStepConfig() {
        super(new TeamTrackTransitionIssueIntegration());
    }

    /**
     * Constructor
     * @param integration
     */
    public TeamTrackTransitionIssueIntegrationStepConfig(
            TeamTrackTransitionIssueIntegration integration) {
        super(integration);
    }

    /**
     * Constructor passing the given flag on to the superclass.
     */
    protected TeamTrackTransitionIssueIntegrationStepConfig(boolean dummyValue) {
        super(dummyValue);
    }


    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    public Step buildStep() {
        TeamTrackTransitionIssueStep step =
            new TeamTrackTransitionIssueStep(
                (TeamTrackTransitionIssueIntegration) getIntegration());

        // Shared step attributes are copied only after the step exists, because
        // copyCommonStepAttributes writes onto the constructed step.
        copyCommonStepAttributes(step);
        return step;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    public StepConfig duplicate() {
        TeamTrackTransitionIssueIntegrationStepConfig result =
            new TeamTrackTransitionIssueIntegrationStepConfig(
                (TeamTrackTransitionIssueIntegration) getIntegration().duplicate());

        duplicateCommonAttributes(result);
        return result;
    }
}
