/*
 * Adds nothing to StepConfigXMLMarshaller, so Groovy build step configs are written and read
 * entirely by that base class.
 */
package com.torrotix.anthill3.domain.builder.groovy;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class GroovyBuildStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = 4720719476237351055L;

}
