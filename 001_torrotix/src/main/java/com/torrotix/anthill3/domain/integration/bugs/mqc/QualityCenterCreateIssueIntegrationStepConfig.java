/*
 * Step configuration that wraps a QualityCenterCreateIssueIntegration and turns it into a
 * QualityCenterCreateIssueStep. The no-argument constructor starts with a fresh integration.
 * buildStep passes the stored integration to a new step and copies the shared step attributes.
 * duplicate builds a new config around a duplicated integration and then copies the common config
 * attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.mqc.QualityCenterCreateIssueStep;

public class QualityCenterCreateIssueIntegrationStepConfig extends CreateIssueIntegrationStepConfig {

    public QualityCenterCreateIssueIntegrationStepConfig() {
        super(new QualityCenterCreateIssueIntegration());
    }

    public QualityCenterCreateIssueIntegrationStepConfig(QualityCenterCreateIssueIntegration publisher) {
        super(publisher);
    }

    /**
     * Passes straight to the base and installs no integration here, unlike the no-argument
     * constructor.
     */
    protected QualityCenterCreateIssueIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }

    public Step buildStep() {
        QualityCenterCreateIssueStep step
                = new QualityCenterCreateIssueStep((QualityCenterCreateIssueIntegration)getIntegration());

        copyCommonStepAttributes(step);

        return step;
    }
    
    public StepConfig duplicate() {
        QualityCenterCreateIssueIntegrationStepConfig result
                = new QualityCenterCreateIssueIntegrationStepConfig(
                        (QualityCenterCreateIssueIntegration) getIntegration().duplicate());

        duplicateCommonAttributes(result);

        return result;
    }
}
