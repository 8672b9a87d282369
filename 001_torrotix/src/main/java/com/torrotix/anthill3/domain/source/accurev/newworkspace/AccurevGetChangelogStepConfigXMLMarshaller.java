/*
 * Reuses the generic change-log step marshaller unchanged for Accurev configs.
 */
package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

public class AccurevGetChangelogStepConfigXMLMarshaller extends GetChangelogStepConfigXMLMarshaller {

}
