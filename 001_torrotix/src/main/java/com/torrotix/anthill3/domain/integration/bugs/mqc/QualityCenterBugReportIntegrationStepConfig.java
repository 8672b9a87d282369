/*
 * Step configuration that wraps a QualityCenterBugReportIntegration and turns it into a
 * QualityCenterBugReportPublisherStep. The no-argument constructor supplies a fresh integration.
 * buildStep hands the stored integration to a new step and copies the shared step attributes.
 * duplicate wraps a duplicated integration in a new config, then copies the common config
 * attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.mqc.QualityCenterBugReportPublisherStep;

public class QualityCenterBugReportIntegrationStepConfig extends BugReportIntegrationStepConfig {

    public QualityCenterBugReportIntegrationStepConfig() {
        super(new QualityCenterBugReportIntegration());
    }

    public QualityCenterBugReportIntegrationStepConfig(QualityCenterBugReportIntegration publisher) {
        super(publisher);
    }

    /**
     * Passes straight to the base; unlike the no-argument constructor, it installs no integration
     * here.
     */
    protected QualityCenterBugReportIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }

    public Step buildStep() {
        QualityCenterBugReportPublisherStep step
                = new QualityCenterBugReportPublisherStep((QualityCenterBugReportIntegration)getIntegration());

        copyCommonStepAttributes(step);

        return step;
    }
    
    public StepConfig duplicate() {
        QualityCenterBugReportIntegrationStepConfig result
                = new QualityCenterBugReportIntegrationStepConfig(
                        (QualityCenterBugReportIntegration) getIntegration().duplicate());

        duplicateCommonAttributes(result);

        return result;
    }
}
