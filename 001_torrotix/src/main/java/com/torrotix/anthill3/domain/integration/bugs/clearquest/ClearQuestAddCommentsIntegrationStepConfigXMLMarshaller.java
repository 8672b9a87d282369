/*
 * Marshals ClearQuest add-comments step configurations to XML entirely through the generic
 * step-config marshaller.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class ClearQuestAddCommentsIntegrationStepConfigXMLMarshaller
extends StepConfigXMLMarshaller<ClearQuestAddCommentsIntegrationStepConfig> {
}
