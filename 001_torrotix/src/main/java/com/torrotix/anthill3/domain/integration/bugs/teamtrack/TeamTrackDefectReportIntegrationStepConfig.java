/*
 * Binds a TeamTrack defect-report integration to a step configuration. A new config creates its
 * own integration with the preset issue id pattern. buildStep hands that integration to a
 * TeamTrackDefectReportPublisherStep and copies the shared step attributes onto the step.
 * duplicate wraps the integration's duplicate() result in a new config and copies the config
 * attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.teamtrack.TeamTrackDefectReportPublisherStep;

public class TeamTrackDefectReportIntegrationStepConfig 
        extends BugReportIntegrationStepConfig {



    /**
     *  Constructor - create new configuration.
     */
    public TeamTrackDefectReportIntegrationStepConfig() {
        // Each default-constructed config gets its own integration rather than a shared one.
        super(new TeamTrackDefectReportIntegration());
    }


    /**
     *  Constructor - use the given integration.
     */
    public TeamTrackDefectReportIntegrationStepConfig(TeamTrackDefectReportIntegration publisher) {
        super(publisher);
    }

    /**
     * Constructor.
     */
    protected TeamTrackDefectReportIntegrationStepConfig(boolean isNew) {
        // Protected, so it is only reachable from subclasses or the package. The flag goes to the
        // parent and no integration is created.
        super(isNew);
    }


    /**
     * Create a Step object according to this configuration.
     *
     * @return A Step (never null).
     */
    public Step buildStep() {
        // The cast requires the held integration to be a TeamTrack defect-report integration. Any
        // other type throws ClassCastException.
        TeamTrackDefectReportPublisherStep step = 
            new TeamTrackDefectReportPublisherStep((TeamTrackDefectReportIntegration) this.getIntegration());
        
        this.copyCommonStepAttributes(step);
        
        return step;
    }


    /**
     * See com.torrotix.anthill3.domain.step.StepConfig#duplicate() for 
     * details.
     */
    public StepConfig duplicate() {
        TeamTrackDefectReportIntegrationStepConfig dup = 
            new TeamTrackDefectReportIntegrationStepConfig(
                (TeamTrackDefectReportIntegration) this.getIntegration().duplicate());
        
        // Common attributes are copied after construction, because the constructor receives only
        // the integration.
        this.duplicateCommonAttributes(dup);
        
        return dup;
    }

}
