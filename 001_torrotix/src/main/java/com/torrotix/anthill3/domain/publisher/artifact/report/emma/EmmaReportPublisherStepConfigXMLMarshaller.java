package com.torrotix.anthill3.domain.publisher.artifact.report.emma;

import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * Step Config XML Marshaller for Report Publishers.
 */
public class EmmaReportPublisherStepConfigXMLMarshaller 
extends StepConfigXMLMarshaller<EmmaReportPublisherStepConfig> {
    /**
     * This class adds no fields; all marshalling is inherited.
     */
    private static final long serialVersionUID = 1L;

}
