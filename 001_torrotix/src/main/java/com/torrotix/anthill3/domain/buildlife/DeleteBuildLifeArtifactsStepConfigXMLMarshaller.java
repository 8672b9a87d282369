/*
 * Handles XML for this step config entirely through the generic StepConfig marshaller, adding
 * nothing of its own.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class DeleteBuildLifeArtifactsStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = 7646214518315487175L;
}
