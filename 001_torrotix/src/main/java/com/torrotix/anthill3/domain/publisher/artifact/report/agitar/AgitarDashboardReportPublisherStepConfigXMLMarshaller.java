/*
 * Declares a marshaller for step configurations that adds nothing but a serialVersionUID, so every
 * method it has comes from StepConfigXMLMarshaller typed to StepConfig.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.agitar;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class AgitarDashboardReportPublisherStepConfigXMLMarshaller 
    extends StepConfigXMLMarshaller<StepConfig> {
    
    /**
     * Static serialVersionUID for Serializable 
     */
    private static final long serialVersionUID = -3218403437490816905L;
}
