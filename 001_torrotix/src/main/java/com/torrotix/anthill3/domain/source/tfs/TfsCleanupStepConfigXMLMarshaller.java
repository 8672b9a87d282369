/*
 * Adds no members, so TfsCleanupStepConfig XML comes entirely from the generic StepConfig
 * marshaller.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * XML Marshaller for TfsCleanupStepConfigs
 */
public class TfsCleanupStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = 8561998706165901755L;
}
