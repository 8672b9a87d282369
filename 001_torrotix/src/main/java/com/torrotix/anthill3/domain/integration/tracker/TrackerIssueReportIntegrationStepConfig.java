/*
 * Ties an issue-report tracker integration to a step configuration. buildStep wraps the held
 * integration in a TrackerIssueReportPublisherStep and copies the shared step attributes onto it.
 * duplicate makes a new config around the integration's duplicate, then copies the config's common
 * attributes.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.tracker.TrackerIssueReportPublisherStep;

public class TrackerIssueReportIntegrationStepConfig 
    extends TrackerIntegrationStepConfig {
    private static final long serialVersionUID = 1L;

    
    public TrackerIssueReportIntegrationStepConfig() {
        // The no-argument form starts with a new, empty integration.
        super(new TrackerIssueReportIntegration());
    }

    
    public TrackerIssueReportIntegrationStepConfig(TrackerIssueReportIntegration publisher) {
        super(publisher);
    }
    
    
    protected TrackerIssueReportIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }

    
    public Step buildStep() {
        // The held integration must be a TrackerIssueReportIntegration, or this cast throws
        // ClassCastException.
        TrackerIssueReportPublisherStep step = new TrackerIssueReportPublisherStep(
                (TrackerIssueReportIntegration) getIntegration());
        
        copyCommonStepAttributes(step);
        
        return step;
    }


    public StepConfig duplicate() {
        TrackerIssueReportIntegrationStepConfig result = 
            new TrackerIssueReportIntegrationStepConfig((TrackerIssueReportIntegration) getIntegration().duplicate());
        
        duplicateCommonAttributes(result);
        
        return result;
    }
}
