package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * XMLMarshaller for TfsDefectReportIntegrationStepConfig.
 */
public class TfsDefectReportIntegrationStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller {

}
