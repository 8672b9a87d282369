/*
 * Persistence marshaller for the stop-session config; it adds nothing to the generic StepConfig
 * marshaller.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class SynergyStopSessionStepConfigXMLMarshaller 
	extends StepConfigXMLMarshaller<StepConfig> {
	private static final long serialVersionUID = 31012126528807600L;
}
