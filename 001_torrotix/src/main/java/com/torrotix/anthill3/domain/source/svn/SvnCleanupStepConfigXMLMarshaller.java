package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * XML marshaller for the SvnCleanupStepConfig class.
 */
public class SvnCleanupStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {

    /**
     * SVUID
     */
    private static final long serialVersionUID = 8630470225291108188L;

}
