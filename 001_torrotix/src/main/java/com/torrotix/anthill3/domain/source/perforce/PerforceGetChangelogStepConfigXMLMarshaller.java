/*
 * Reuses GetChangelogStepConfigXMLMarshaller unchanged for Perforce changelog step configs.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

public class PerforceGetChangelogStepConfigXMLMarshaller extends GetChangelogStepConfigXMLMarshaller {
}
