/*
 * Builds the QualityCenter-specific rows that describe a create-issue step. addStepNameValuePairs
 * casts the stored step config and its integration to the QualityCenter create types. It adds
 * labelled detected-by, priority, severity and status values, and a detection date only when one
 * is set. It then passes the same list to the superclass version.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfigDescriptor;

import java.util.List;

public class QualityCenterCreateIssueIntegrationStepConfigDescriptor
extends CreateIssueIntegrationStepConfigDescriptor {

    public QualityCenterCreateIssueIntegrationStepConfigDescriptor(QualityCenterCreateIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void addStepNameValuePairs(@SuppressWarnings("rawtypes") List nameValuePairList) {
        // Both casts rely on the constructor having received a
        // QualityCenterCreateIssueIntegrationStepConfig whose integration is a
        // QualityCenterCreateIssueIntegration; any other type throws ClassCastException here.
        QualityCenterCreateIssueIntegrationStepConfig qualityCenterCreateIssueIntegrationStepConfig = (QualityCenterCreateIssueIntegrationStepConfig)stepConfig;
        QualityCenterCreateIssueIntegration qualityCenterCreateIssueIntegration = (QualityCenterCreateIssueIntegration)qualityCenterCreateIssueIntegrationStepConfig.getIntegration();

        nameValuePairList.add(new NameValuePair("Detected By",
                qualityCenterCreateIssueIntegration.getDetectedBy()));
        nameValuePairList.add(new NameValuePair("Priority",
                qualityCenterCreateIssueIntegration.getPriority()));
        nameValuePairList.add(new NameValuePair("Severity",
                qualityCenterCreateIssueIntegration.getSeverity()));
        nameValuePairList.add(new NameValuePair("Status",
                qualityCenterCreateIssueIntegration.getStatus()));
        if(qualityCenterCreateIssueIntegration.getDetectionDate() != null){
            // The text is the date's own toString form, not the MM/dd/yyyy pattern used for XML
            // export, and this label ends with a colon where the others do not.
            nameValuePairList.add(new NameValuePair("Detection Date:", 
                    qualityCenterCreateIssueIntegration.getDetectionDate().toString()));
        }

        // These pairs go into the list before the superclass runs, so they come ahead of anything
        // it adds.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
