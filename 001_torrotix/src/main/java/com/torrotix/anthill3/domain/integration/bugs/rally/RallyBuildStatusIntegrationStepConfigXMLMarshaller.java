package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * Uses the generic step marshaller unchanged and declares no fields of its own.
 */
public class RallyBuildStatusIntegrationStepConfigXMLMarshaller
extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -5652887139965337137L;

} // end class RallyBuildStatusIntegrationStepConfigXMLMarshaller
