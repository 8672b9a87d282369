/*
 * Declares a step-config marshaller bound to StepConfig that takes all of its behaviour from
 * StepConfigXMLMarshaller and adds only a no-argument constructor.
 */
package com.torrotix.anthill3.domain.publisher.changelog;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class ChangeLogPublisherStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -1584403629288231983L;

    /**
     * Constructor 
     */
    public ChangeLogPublisherStepConfigXMLMarshaller() {
        super();
    }
}
