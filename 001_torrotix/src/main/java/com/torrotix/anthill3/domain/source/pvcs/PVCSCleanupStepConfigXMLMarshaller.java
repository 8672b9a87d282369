/*
 * Marshaller for PVCS cleanup step configs; it adds nothing to StepConfigXMLMarshaller, which it
 * uses typed to the base StepConfig.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class PVCSCleanupStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    
    private static final long serialVersionUID = -5839823712711710118L;
    
    public PVCSCleanupStepConfigXMLMarshaller() {
    }

}
