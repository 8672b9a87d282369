/*
 * Reuses the generic StepConfig XML marshaller unchanged, adding only a fixed serialization
 * version id.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class QualityCenterBugReportIntegrationStepConfigXMLMarshaller
       extends StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = 7173303525531393000L;
}
