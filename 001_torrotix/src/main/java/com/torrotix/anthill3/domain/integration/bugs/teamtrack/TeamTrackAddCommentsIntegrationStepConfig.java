/*
 * Binds a TeamTrack add-comments integration to a step configuration. The configuration can create
 * a fresh integration or wrap a given one. It builds the runnable step from that integration and
 * can duplicate itself. buildStep hands the config's own integration object to the new step.
 * duplicate passes the result of the integration's duplicate() to the new config.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.teamtrack.TeamTrackAddCommentsStep;

public class TeamTrackAddCommentsIntegrationStepConfig
        extends AddCommentsIntegrationStepConfig {

    /**
     *  Constructor - create new configuration.
     */
    public TeamTrackAddCommentsIntegrationStepConfig() {
        // Each default-constructed config gets its own new integration, which already carries the
        // preset issue id pattern.
        super(new TeamTrackAddCommentsIntegration());
    }


    /**
     *  Constructor - use the given integration.
     */
    public TeamTrackAddCommentsIntegrationStepConfig(
            TeamTrackAddCommentsIntegration integration) {
        super(integration);
    }

    /**
     * Constructor.
     */
    public TeamTrackAddCommentsIntegrationStepConfig(boolean isNew) {
        // The flag goes straight to the parent and no integration is created here.
        super(isNew);
    }


    /**
     * Create a Step object according to this configuration.
     *
     * @return A Step (never null).
     */
    public Step buildStep() {
        TeamTrackAddCommentsStep step = 
            new TeamTrackAddCommentsStep((TeamTrackAddCommentsIntegration) getIntegration());
        
        // Shared step attributes are copied onto the step after it is built around the
        // integration.
        this.copyCommonStepAttributes(step);
        
        return step;
    }


    /**
     * See com.torrotix.anthill3.domain.step.StepConfig#duplicate() for 
     * details.
     */
    public StepConfig duplicate() {
        TeamTrackAddCommentsIntegrationStepConfig dup = 
            new TeamTrackAddCommentsIntegrationStepConfig(
                (TeamTrackAddCommentsIntegration) this.getIntegration().duplicate());

        // The constructor only receives the integration, so the other config attributes are copied
        // afterwards.
        duplicateCommonAttributes(dup);

        return dup;
    }

}
