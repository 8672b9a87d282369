/*
 * Gives the comments-adding step config an XML marshaller by inheriting StepConfigXMLMarshaller
 * with no members of its own.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class TrackerAddCommentsIntegrationStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = -160279031654612049L;
}
