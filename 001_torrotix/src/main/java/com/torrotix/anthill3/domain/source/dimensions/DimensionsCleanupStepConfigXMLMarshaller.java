package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * This is an XML marshaller for DimensionsCleanupStepConfig instances.
 */
public class DimensionsCleanupStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    /**
     * All marshalling is inherited, since the cleanup config adds no fields beyond its base class.
     */
    private static final long serialVersionUID = 6872223605294130696L;
}
