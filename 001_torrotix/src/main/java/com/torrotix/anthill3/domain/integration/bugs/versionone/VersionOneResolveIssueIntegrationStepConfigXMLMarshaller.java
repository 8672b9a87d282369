/*
 * Reuses the generic StepConfig XML marshalling unchanged; the class adds only a fixed
 * serialization version ID.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class VersionOneResolveIssueIntegrationStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig>
{
    private static final long serialVersionUID = -2487900554717924217L;
}
