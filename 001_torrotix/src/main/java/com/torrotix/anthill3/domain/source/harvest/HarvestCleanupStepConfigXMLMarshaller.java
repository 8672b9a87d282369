/*
 * Marshals cleanup step configs purely through inherited StepConfigXMLMarshaller behaviour, typed
 * to the base StepConfig.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class HarvestCleanupStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = -170380696452243595L;
}
