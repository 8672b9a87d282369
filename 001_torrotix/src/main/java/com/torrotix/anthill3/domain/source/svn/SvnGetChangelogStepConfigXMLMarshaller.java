package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

/**
 * XML marshaller for the SvnGetChangelogStepConfig class.
 */
public class SvnGetChangelogStepConfigXMLMarshaller extends GetChangelogStepConfigXMLMarshaller {
}
