/*
 * Declares the XML marshaller for Integrity unlock step configs. It is typed on the general
 * StepConfig and adds only a serial version UID.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class IntegrityUnlockStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    /**
     * SERIAL VERSION UID
     */
    private static final long serialVersionUID = 6797577278806567550L;
}
