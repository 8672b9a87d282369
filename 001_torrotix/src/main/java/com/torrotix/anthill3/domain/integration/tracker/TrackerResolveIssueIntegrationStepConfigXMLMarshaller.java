/*
 * Adds nothing of its own; all XML conversion is inherited from StepConfigXMLMarshaller typed on
 * StepConfig.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class TrackerResolveIssueIntegrationStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = 7344815110280601613L;

}
