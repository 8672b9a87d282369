/*
 * A step-config XML marshaller for the add-comments step that adds nothing to
 * StepConfigXMLMarshaller and is typed to plain StepConfig.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class JiraAddCommentsIntegrationStepConfigXMLMarshaller
        extends StepConfigXMLMarshaller<StepConfig> {
    
    private static final long serialVersionUID = -6223538887411283503L;

}
