package com.torrotix.anthill3.domain.builder.vs;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * Marshaller for VSBuildStepConfig.<br>
 * This does nothing but offer a class type to register.<br>
 * The super implementation offers all the marshalling that is needed.
 */
public class VSBuildStepConfigXMLMarshaller 
extends StepConfigXMLMarshaller<StepConfig> {

    /**
     * The serialization version.
     */
    private static final long serialVersionUID = 2751636721652318847L;

}
