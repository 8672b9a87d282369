package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * Instances handle marshalling of RallyCreateIssueIntegrationStepConfig or archived XML into a DOM.
 */
//------------------------------------------------------------------------------
public class RallyCreateIssueIntegrationStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = -2860476214870680015L;
}
