/*
 * Reuses the generic StepConfig XML marshalling unchanged for Maven build step configurations.
 */
package com.torrotix.anthill3.domain.builder.maven;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class MavenBuildStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    /**
     * SVUID
     */
    private static final long serialVersionUID = 6265353984103215555L;
}
