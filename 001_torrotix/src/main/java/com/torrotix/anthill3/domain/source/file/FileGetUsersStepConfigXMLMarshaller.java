/*
 * Adds nothing and reuses the changelog step marshaller as it is.
 */
package com.torrotix.anthill3.domain.source.file;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

public class FileGetUsersStepConfigXMLMarshaller extends GetChangelogStepConfigXMLMarshaller {

}
