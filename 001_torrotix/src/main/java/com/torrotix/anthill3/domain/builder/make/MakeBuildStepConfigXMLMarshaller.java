/*
 * Adds nothing to StepConfigXMLMarshaller, so make build step configs are written and read
 * entirely by that base class.
 */
package com.torrotix.anthill3.domain.builder.make;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class MakeBuildStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -3113276724546120150L;

}
