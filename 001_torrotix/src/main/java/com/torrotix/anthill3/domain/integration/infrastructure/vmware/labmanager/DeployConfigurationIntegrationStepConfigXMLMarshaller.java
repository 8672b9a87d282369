/*
 * Declares an XML marshaller for step configs that adds nothing to StepConfigXMLMarshaller except
 * a fixed serialization id.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class DeployConfigurationIntegrationStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {
    
    private static final long serialVersionUID = 1579593976809301762L;
}
