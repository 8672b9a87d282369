/*
 * Empty subclass; all step-config marshalling comes from StepConfigXMLMarshaller.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class TfsAddCommentsIntegrationStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller {

}
