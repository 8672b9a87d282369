/*
 * Marshals cleanup step configs entirely through the generic StepConfig XML handling, adding
 * nothing of its own.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class CCCleanupStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -8672795912884717319L;
}
