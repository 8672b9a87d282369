/*
 * Binds the generic step-config XML marshalling to StepConfig, adding no Ant-specific behaviour of
 * its own.
 */
package com.torrotix.anthill3.domain.builder.ant;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class AntBuildStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = 2814273431095211031L;
}
