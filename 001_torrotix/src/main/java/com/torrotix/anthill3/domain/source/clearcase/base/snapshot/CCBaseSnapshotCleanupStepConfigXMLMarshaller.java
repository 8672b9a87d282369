/*
 * Marshals this config to XML through StepConfigXMLMarshaller typed on StepConfig, adding only a
 * serialVersionUID.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class CCBaseSnapshotCleanupStepConfigXMLMarshaller
		extends StepConfigXMLMarshaller<StepConfig> {
	private static final long serialVersionUID = 8691875782967108165L;

}
