package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * Instances handle marshalling of RallyUpdateIssueStatusIntegrationStepConfig or archived XML into a DOM.
 */
//------------------------------------------------------------------------------
public class RallyUpdateIssueStatusIntegrationStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 5552061552126541490L;

}
