/*
 * Declares a step-config marshaller for TeamTrack transition configurations that adds only a
 * serialization constant and inherits all marshalling from StepConfigXMLMarshaller.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class TeamTrackTransitionIssueIntegrationStepConfigXMLMarshaller
       extends StepConfigXMLMarshaller<StepConfig> {

    /**
     * Serialization constant
     */
    private static final long serialVersionUID = 8155588395545512516L;
}
