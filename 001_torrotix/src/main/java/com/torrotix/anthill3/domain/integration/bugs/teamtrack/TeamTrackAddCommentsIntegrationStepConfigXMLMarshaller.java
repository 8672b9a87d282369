/*
 * A step-config XML marshaller for this step type that adds only a serialization id to the generic
 * marshaller.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class TeamTrackAddCommentsIntegrationStepConfigXMLMarshaller 
    extends StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = -664463492976019389L;

}
