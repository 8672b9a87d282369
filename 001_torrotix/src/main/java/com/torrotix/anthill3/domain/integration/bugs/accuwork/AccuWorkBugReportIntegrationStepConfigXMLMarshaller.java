/*
 * Declares the XML marshaller for the AccuWork bug report step config, inheriting all behavior
 * from StepConfigXMLMarshaller typed to StepConfig.
 */
package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * AccuWork bug report step XML marshaller.
 */
public class AccuWorkBugReportIntegrationStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = 5527716074227420983L;
}
