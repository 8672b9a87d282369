/*
 * Marshals the Accurev cleanup step config with the generic step config marshaller; it adds no
 * fields of its own.
 */
package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class AccurevCleanupStepConfigXMLMarshaller extends StepConfigXMLMarshaller <StepConfig> {

    /** SVUID */
    private static final long serialVersionUID = 1095016150340240851L;

}
