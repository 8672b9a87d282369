/*
 * Marshals undeploy step configurations entirely with the inherited StepConfigXMLMarshaller
 * behaviour, adding only a serial version identifier.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class UndeployConfigurationIntegrationStepConfigXMLMarshaller 
extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -3304950232511592710L;
}
