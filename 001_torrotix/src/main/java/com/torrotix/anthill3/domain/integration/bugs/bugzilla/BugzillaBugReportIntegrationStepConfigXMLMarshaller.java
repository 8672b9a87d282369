/*
 * Declares the XML marshaller for this step configuration type; it adds only a serialVersionUID,
 * so all marshalling behaviour comes from StepConfigXMLMarshaller.
 */
package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class BugzillaBugReportIntegrationStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {
//----------------------------------------------------------------------------------------------
//  Constants:
//----------------------------------------------------------------------------------------------
    /** Serial version UID for interface Serializable */
    private static final long serialVersionUID = 8437580278453610934L;
}
