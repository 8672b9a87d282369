/*
 * Step configuration that wraps a QualityCenterAddCommentsIntegration and turns it into a runnable
 * QualityCenterAddCommentsStep. The no-argument constructor starts with a fresh integration.
 * buildStep passes the stored integration to a new step and copies the shared step attributes.
 * duplicate builds a new config around a duplicated integration, then copies the common config
 * attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.mqc.QualityCenterAddCommentsStep;

public class QualityCenterAddCommentsIntegrationStepConfig extends AddCommentsIntegrationStepConfig {

    public QualityCenterAddCommentsIntegrationStepConfig() {
        super(new QualityCenterAddCommentsIntegration());
    }

    protected QualityCenterAddCommentsIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }

    public QualityCenterAddCommentsIntegrationStepConfig(QualityCenterAddCommentsIntegration publisher) {
        super(publisher);
    }

    public Step buildStep() {
        QualityCenterAddCommentsStep step 
                = new QualityCenterAddCommentsStep((QualityCenterAddCommentsIntegration)getIntegration());

        copyCommonStepAttributes(step);

        return step;
    }
    
    public StepConfig duplicate() {
        QualityCenterAddCommentsIntegrationStepConfig result
                = new QualityCenterAddCommentsIntegrationStepConfig(
                        (QualityCenterAddCommentsIntegration) getIntegration().duplicate());

        duplicateCommonAttributes(result);

        return result;
    }
}
