/*
 * Marshaller for Perforce get-client-info step configs that adds nothing of its own and relies
 * fully on StepConfigXMLMarshaller.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class PerforceGetClientInfoStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -9215323287830781105L;

}
