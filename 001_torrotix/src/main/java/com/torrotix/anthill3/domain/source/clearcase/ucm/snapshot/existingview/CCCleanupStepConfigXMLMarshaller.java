package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * Purpose This class marshals a Clearcase Cleanup config to and from XML
 *
 */
public class CCCleanupStepConfigXMLMarshaller extends
        StepConfigXMLMarshaller<StepConfig> {

    /**
     * Adds no marshalling of its own; every element comes from the generic step config marshaller.
     */
    private static final long serialVersionUID = 6326285834154589038L;

}
