/*
 * Persistence marshaller for the Synergy cleanup step config; it declares no fields or logic and
 * relies entirely on the generic StepConfig marshaller.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * Persistence marshaller for the SynergyCleanupStepConfig
 */
public class SynergyCleanupStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = 7675027223719228016L;
}
