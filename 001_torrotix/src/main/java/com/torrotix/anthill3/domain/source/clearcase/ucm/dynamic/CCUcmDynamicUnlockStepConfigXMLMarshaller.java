/*
 * Marshals unlock step configs with the generic step config XML marshaller; it adds only a
 * serialVersionUID and no behaviour of its own.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 *  Class CCUcmDynamicUnlockStepConfigXMLMarshaller.
 *
 */
public class CCUcmDynamicUnlockStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = 2128891200448424160L;
}
