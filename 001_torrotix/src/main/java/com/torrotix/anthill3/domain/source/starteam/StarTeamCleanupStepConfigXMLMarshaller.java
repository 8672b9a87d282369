/*
 * Adds nothing to the generic step-config marshaller, so StarTeam cleanup configs are written and
 * read entirely by its logic.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * Marshaller for StarTeamCleanupStepConfig
 */
public class StarTeamCleanupStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {

	private static final long serialVersionUID = 6614277374567398481L;

}
