/*
 * Lists the Quality Center publisher settings as display pairs for a step: test set, folder,
 * domain name and project name in that order, ahead of the inherited pairs.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.mqc;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

public class QualityCenterTestSetReportPublisherStepConfigDescriptor 
extends DefaultStepConfigDescriptor {

    public QualityCenterTestSetReportPublisherStepConfigDescriptor(QualityCenterTestSetReportPublisherStepConfig stepConfig) {
        super(stepConfig);
    }
    
    /**
     * The raw List parameter makes the add calls unchecked, and the annotation silences those
     * warnings.
     */
    @SuppressWarnings("unchecked")
	protected void addStepNameValuePairs(List nameValuePairList) {
        QualityCenterTestSetReportPublisherStepConfig qcTestSetReportPublisherStepConfig = 
        	(QualityCenterTestSetReportPublisherStepConfig) stepConfig;
        QualityCenterTestSetReportPublisher reportPublisher = qcTestSetReportPublisherStepConfig.getReportPublisher();
        // Each pair is added even when its value is null, so all four labels always appear.
        nameValuePairList.add(new NameValuePair("Test Set", reportPublisher.getTestSet()));
        nameValuePairList.add(new NameValuePair("Folder", reportPublisher.getFolder()));
        nameValuePairList.add(new NameValuePair("Domain Name", reportPublisher.getDomainName()));
        nameValuePairList.add(new NameValuePair("Project Name", reportPublisher.getProjectName()));
        super.addStepNameValuePairs(nameValuePairList);
    }
}
