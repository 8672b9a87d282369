/*
 * Binds a TeamTrack create-issue integration to a step configuration. A new config creates its own
 * integration, carrying defaults such as state New and severity Low. buildStep hands that same
 * integration object to a TeamTrackCreateIssueStep. duplicate builds a new config around the
 * integration's duplicate() result and then copies the shared config attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.teamtrack.TeamTrackCreateIssueStep;

public class TeamTrackCreateIssueIntegrationStepConfig 
        extends CreateIssueIntegrationStepConfig {

    /**
     *  Constructor.
     */
    public TeamTrackCreateIssueIntegrationStepConfig() {
        super(new TeamTrackCreateIssueIntegration());
    }


    /**
     *  Constructor - use the given integration.
     */
    public TeamTrackCreateIssueIntegrationStepConfig(TeamTrackCreateIssueIntegration publisher) {
        super(publisher);
    }


    /**
     * Constructor.
     */
    protected TeamTrackCreateIssueIntegrationStepConfig(boolean isNew) {
        // Protected, so only subclasses or package code can use it. The flag is passed to the
        // parent without creating an integration.
        super(isNew);
    }


    

    /**
     * Create a Step object according to this configuration.
     *
     * @return A Step (never null).
     */
    public Step buildStep() {
        TeamTrackCreateIssueStep step = 
            new TeamTrackCreateIssueStep((TeamTrackCreateIssueIntegration) getIntegration());
        
        // The step is built around the config's integration, then given the shared step
        // attributes.
        this.copyCommonStepAttributes(step);
        
        return step;
    }


    /**
     * See com.torrotix.anthill3.domain.step.StepConfig#duplicate() for 
     * details.
     */
    public StepConfig duplicate() {
        TeamTrackCreateIssueIntegrationStepConfig dup = 
            new TeamTrackCreateIssueIntegrationStepConfig(
             (TeamTrackCreateIssueIntegration) this.getIntegration().duplicate());

        // Shared config attributes are copied after construction, because the constructor only
        // takes the integration.
        duplicateCommonAttributes(dup);
       
        return dup;
    }

}
