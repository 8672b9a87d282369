/*
 * A step-config XML marshaller for this step type that adds only a serialization id to the generic
 * marshaller.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class TeamTrackDefectReportIntegrationStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {

	private static final long serialVersionUID = 7872462400347913608L;

}
