/*
 * Persists ClearQuest resolve-defect step configs through the generic step config XML marshaller,
 * adding no behaviour.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class ClearQuestResolveDefectIntegrationStepConfigXMLMarshaller 
    extends StepConfigXMLMarshaller<ClearQuestResolveDefectIntegrationStepConfig> {
}
