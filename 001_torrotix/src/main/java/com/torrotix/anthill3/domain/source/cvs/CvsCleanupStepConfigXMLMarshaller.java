package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * XML marshaller for CVS Cleanup Step config.
 */
public class CvsCleanupStepConfigXMLMarshaller
extends StepConfigXMLMarshaller<StepConfig> {

    /**
     * Serial version identifier for this class.
     */
    private static final long serialVersionUID = -3118685740450036149L;

}
