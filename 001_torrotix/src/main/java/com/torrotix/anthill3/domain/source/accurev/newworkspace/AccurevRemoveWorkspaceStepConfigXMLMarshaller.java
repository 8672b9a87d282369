/*
 * Marshals the Accurev remove-workspace step config with the generic step config marshaller; it
 * defines no fields of its own.
 */
package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class AccurevRemoveWorkspaceStepConfigXMLMarshaller extends StepConfigXMLMarshaller <StepConfig> {

    /** SVUID */
    private static final long serialVersionUID = 7669986742506925238L;
    
}
