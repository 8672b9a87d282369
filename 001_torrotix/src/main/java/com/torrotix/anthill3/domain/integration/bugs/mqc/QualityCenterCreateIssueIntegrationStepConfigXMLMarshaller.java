/*
 * Declares the step-config XML marshaller for the create-issue step; it adds nothing to
 * StepConfigXMLMarshaller except a fixed serialization version.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class QualityCenterCreateIssueIntegrationStepConfigXMLMarshaller
extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -9033991557169491516L;

}
