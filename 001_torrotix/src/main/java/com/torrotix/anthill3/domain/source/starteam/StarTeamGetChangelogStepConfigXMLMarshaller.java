package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

/**
 * Marshaller for StarTeamGetChangelogStepConfig
 */
public class StarTeamGetChangelogStepConfigXMLMarshaller
    extends GetChangelogStepConfigXMLMarshaller {

}
