/*
 * Supplies step config XML marshalling entirely through the inherited StepConfigXMLMarshaller
 * typed on StepConfig, adding only a serialVersionUID.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.mqc;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * Step Config XML Marshaller for Report Publishers.
 */
public class QualityCenterTestSetReportPublisherStepConfigXMLMarshaller 
extends StepConfigXMLMarshaller<StepConfig> {

	private static final long serialVersionUID = 8150870959330024395L;
}
