/*
 * Marshaller for Perforce create-clientspec step configs that adds nothing of its own and relies
 * fully on StepConfigXMLMarshaller.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class PerforceCreateClientspecStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -5588146836928762269L;

}
