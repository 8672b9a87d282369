/*
 * Step configuration for the AccuWork bug report: it holds an AccuWorkBugReportIntegration,
 * duplicates it for copies and builds an AccuWorkBugReportPublisherStep from it.
 */
package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.accuwork.AccuWorkBugReportPublisherStep;

public class AccuWorkBugReportIntegrationStepConfig
    extends BugReportIntegrationStepConfig {

    private static final long serialVersionUID = 1L;
    
    /**
     * The no-argument form starts from a new AccuWorkBugReportIntegration.
     */
    public AccuWorkBugReportIntegrationStepConfig() {
        super(new AccuWorkBugReportIntegration());
    }
    
    public AccuWorkBugReportIntegrationStepConfig(AccuWorkBugReportIntegration publisher) {
        super(publisher);
    }

    protected AccuWorkBugReportIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        AccuWorkBugReportIntegrationStepConfig result;
        // The integration is duplicated so the new config owns its own copy; a held integration of
        // another type makes the cast throw ClassCastException.
        result = new AccuWorkBugReportIntegrationStepConfig(
        		(AccuWorkBugReportIntegration) getIntegration().duplicate());

        duplicateCommonAttributes(result);
        
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        // The step shares this config's integration instance rather than a copy.
        AccuWorkBugReportPublisherStep step = new AccuWorkBugReportPublisherStep(
                (AccuWorkBugReportIntegration) getIntegration());

        copyCommonStepAttributes(step);

        return step;
    }
}
