/*
 * Marshals VersionOne add-comments step configs with the generic step config marshaller alone,
 * adding nothing beyond a serialization version id.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * VersionOneAddCommentsIntegrationStepConfigXMLMarshaller The Version One comment step config xml marshaller.
 */
public class VersionOneAddCommentsIntegrationStepConfigXMLMarshaller extends
        StepConfigXMLMarshaller<StepConfig> {
    
    private static final long serialVersionUID = 6694916014170063215L;

}
