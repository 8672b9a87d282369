package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * VersionOneBugReportIntegrationStepConfigXMLMarshaller The xml marshaller for a version one integration step config.
 */
public class VersionOneBugReportIntegrationStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {

    /**
     * Kept fixed so serialized forms stay compatible. Marshalling itself is all inherited.
     */
    private static final long serialVersionUID = 3409286837236416375L;
}
