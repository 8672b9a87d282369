/*
 * Declares the XML marshaller for Nant build step configurations, adding nothing beyond the
 * generic step config marshaller it extends.
 */
package com.torrotix.anthill3.domain.builder.nant;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * Marshaller for Nant Build Step Config
 */
public class NantBuildStepConfigXMLMarshaller 
    extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -6642842834139453498L;

}
