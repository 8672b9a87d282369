/*
 * Declares a step-config marshaller bound to StepConfig that takes all of its behaviour from
 * StepConfigXMLMarshaller and adds only a no-argument constructor.
 */
package com.torrotix.anthill3.domain.publisher.email;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class EmailNotifierStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = 599626032274531999L;

    /**
     * Constructor 
     */
    public EmailNotifierStepConfigXMLMarshaller() {
        super();
    }
}
