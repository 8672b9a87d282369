/*
 * Builds the name/value pairs that describe an Emma publisher step, taking the source directory,
 * data directory and publish flag from the config's publisher.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.emma;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

public class EmmaReportPublisherStepConfigDescriptor 
extends DefaultStepConfigDescriptor {

    public EmmaReportPublisherStepConfigDescriptor(EmmaReportPublisherStepConfig stepConfig) {
        super(stepConfig);
    }

    
    protected void addStepNameValuePairs(List nameValuePairList) {
        EmmaReportPublisherStepConfig emmaReportPublisherStepConfig = 
            (EmmaReportPublisherStepConfig) stepConfig;
        EmmaReportPublisher reportPublisher = emmaReportPublisherStepConfig.getReportPublisher();
        
        nameValuePairList.add(new NameValuePair("Source Dir", 
        									    reportPublisher.getBaseSourceDirectory()));
        nameValuePairList.add(new NameValuePair("Data Dir", 
        									    reportPublisher.getBaseDataDirectory()));
        // A false flag adds no pair at all rather than a false entry.
        if (reportPublisher.isPublishData()) {
            nameValuePairList.add(new NameValuePair("Publishing Data", "true"));
        }
        // Called last, so the inherited pairs follow the Emma-specific ones in the list.
        super.addStepNameValuePairs(nameValuePairList);
    }

}
