package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * XMLMarshaller for TfsCreateIssueIntegrationStepConfig.
 */
public class TfsCreateIssueIntegrationStepConfigXMLMarshaller
        extends StepConfigXMLMarshaller {

}
