/*
 * Adds a resolve-issue step's status to the list of name/value pairs that describe it, then calls
 * the superclass to add its own pairs to the same list.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfigDescriptor;

import java.util.List;

public class QualityCenterResolveIssueIntegrationStepConfigDescriptor
extends ResolveIssueIntegrationStepConfigDescriptor {

    public QualityCenterResolveIssueIntegrationStepConfigDescriptor(QualityCenterResolveIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void addStepNameValuePairs(@SuppressWarnings("rawtypes") List nameValuePairList) {
        // Both casts rely on the constructor having received a
        // QualityCenterResolveIssueIntegrationStepConfig whose integration is the resolve type.
        QualityCenterResolveIssueIntegrationStepConfig qualityCenterResolveIssueIntegrationStepConfig = (QualityCenterResolveIssueIntegrationStepConfig)stepConfig;
        QualityCenterResolveIssueIntegration qualityCenterResolveIssueIntegration = (QualityCenterResolveIssueIntegration)qualityCenterResolveIssueIntegrationStepConfig.getIntegration();

        nameValuePairList.add(new NameValuePair("Status",
                qualityCenterResolveIssueIntegration.getStatus()));

        // Status is added before the superclass runs, so it comes ahead of the inherited pairs.
        super.addStepNameValuePairs(nameValuePairList);
    }

}
