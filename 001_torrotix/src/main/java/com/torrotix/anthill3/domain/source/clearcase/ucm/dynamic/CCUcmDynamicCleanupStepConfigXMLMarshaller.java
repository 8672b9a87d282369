/*
 * Marshals the cleanup step config to and from XML entirely through the inherited
 * StepConfigXMLMarshaller, adding no elements of its own.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class CCUcmDynamicCleanupStepConfigXMLMarshaller extends
        StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = -3716890595710054315L;
    
}
