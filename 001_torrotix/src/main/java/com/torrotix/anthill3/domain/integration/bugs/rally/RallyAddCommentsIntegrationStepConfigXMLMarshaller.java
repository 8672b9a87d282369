/*
 * Reuses StepConfigXMLMarshaller, typed to StepConfig, with no changes beyond declaring its own
 * serialVersionUID.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class RallyAddCommentsIntegrationStepConfigXMLMarshaller
extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -5633267863066220317L;

} // end class RallyAddCommentsIntegrationStepConfigXMLMarshaller
