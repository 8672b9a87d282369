/*
 * Provides the issue-report step config's XML marshaller by inheriting StepConfigXMLMarshaller
 * without adding any members.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class TrackerIssueReportIntegrationStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = -110847505795268799L;
}
