/*
 * XML marshaller for shell-script step configs that adds only a serial version id to its
 * StepConfig-typed base.
 */
package com.torrotix.anthill3.domain.builder.shellscript;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class ShellScriptBuildStepConfigXMLMarshaller 
        extends StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = -7340842743769316396L;
}
