/*
 * Reuses the generic StepConfig XML marshaller unchanged, adding only a fixed serialization
 * version id.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class QualityCenterAddCommentsIntegrationStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = -5018571346517020461L;
}
