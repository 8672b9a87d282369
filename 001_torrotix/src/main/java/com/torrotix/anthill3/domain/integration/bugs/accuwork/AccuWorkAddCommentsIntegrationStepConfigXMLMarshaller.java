/*
 * Declares the XML marshaller for the AccuWork add-comments step config; all of its behavior comes
 * from StepConfigXMLMarshaller, typed to StepConfig.
 */
package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * AccuWork add comments step XML marshaller.
 */
public class AccuWorkAddCommentsIntegrationStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -2004291413534997971L;
}
