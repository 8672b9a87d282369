/*
 * XML marshaller for the VSS cleanup step config; it declares nothing beyond a serial UID, so
 * StepConfigXMLMarshaller does all reading and writing.
 */
package com.torrotix.anthill3.domain.source.vss;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class VssCleanupStepConfigXMLMarshaller
extends StepConfigXMLMarshaller<StepConfig> {
    /** Persistent class UID */
    private static final long serialVersionUID = 2343394245842572001L;
}
