/*
 * Handles StarTeam label configs with the label step-config marshaller unchanged.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

public class StarTeamLabelStepConfigXMLMarshaller
    extends LabelStepConfigXMLMarshaller {
    
}
