/*
 * A step-config XML marshaller for the bug-report step with no behaviour beyond
 * StepConfigXMLMarshaller, typed to plain StepConfig.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class JiraBugReportIntegrationStepConfigXMLMarshaller
        extends StepConfigXMLMarshaller<StepConfig> {
    
    private static final long serialVersionUID = 5527716074227420983L;

}
