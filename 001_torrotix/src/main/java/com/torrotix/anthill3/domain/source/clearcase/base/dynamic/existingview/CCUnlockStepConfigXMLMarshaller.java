/*
 * Marshals unlock step configs solely through the generic StepConfig XML handling, with no extra
 * elements.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class CCUnlockStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -2079985026214660548L;
}
