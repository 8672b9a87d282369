package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

/*
 * XMLMarshaller for a {@link CCGetChangelogStepConfig}
 */
public class CCGetChangelogStepConfigXMLMarshaller extends GetChangelogStepConfigXMLMarshaller {
}
