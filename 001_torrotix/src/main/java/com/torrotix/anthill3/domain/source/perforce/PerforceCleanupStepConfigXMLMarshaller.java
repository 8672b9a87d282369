/*
 * Marshaller for Perforce cleanup step configs that adds nothing of its own, so all of its XML
 * handling comes from StepConfigXMLMarshaller.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class PerforceCleanupStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -4307322712189133161L;
    
}
