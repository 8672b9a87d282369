/*
 * Adds nothing, so file changelog steps use the inherited changelog step XML handling unchanged.
 */
package com.torrotix.anthill3.domain.source.file;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

public class FileGetChangelogStepConfigXMLMarshaller extends GetChangelogStepConfigXMLMarshaller {

}
