/*
 * Configures a build step that resolves issues through a QualityCenterResolveIssueIntegration.
 * buildStep turns the config into a QualityCenterResolveIssueStep, and duplicate makes a copy
 * backed by a duplicated integration.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.mqc.QualityCenterResolveIssueStep;

public class QualityCenterResolveIssueIntegrationStepConfig
extends ResolveIssueIntegrationStepConfig {

    /**
     * The no-argument form starts with a new, empty integration.
     */
    public QualityCenterResolveIssueIntegrationStepConfig() {
        super(new QualityCenterResolveIssueIntegration());
    }

    public QualityCenterResolveIssueIntegrationStepConfig(QualityCenterResolveIssueIntegration publisher) {
        super(publisher);
    }

    protected QualityCenterResolveIssueIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }


    @Override
    public Step buildStep() {
        // The cast assumes the stored integration is the resolve type. Common step settings are
        // copied onto the new step before it is returned.
        QualityCenterResolveIssueStep result = new QualityCenterResolveIssueStep((QualityCenterResolveIssueIntegration)getIntegration());
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        QualityCenterResolveIssueIntegrationStepConfig result = 
            new QualityCenterResolveIssueIntegrationStepConfig((QualityCenterResolveIssueIntegration)getIntegration().duplicate());

        // The integration is duplicated first and handed to the constructor. Only then are the
        // shared config attributes copied onto the result.
        duplicateCommonAttributes(result);

        return result;
    }

}
