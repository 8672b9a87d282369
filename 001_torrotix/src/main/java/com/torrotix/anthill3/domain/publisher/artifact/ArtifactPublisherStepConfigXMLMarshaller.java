/*
 * Uses the generic StepConfig XML marshaller for this step config and adds no behavior of its own.
 */
package com.torrotix.anthill3.domain.publisher.artifact;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class ArtifactPublisherStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    
    private static final long serialVersionUID = -2301574514742029140L;

}
