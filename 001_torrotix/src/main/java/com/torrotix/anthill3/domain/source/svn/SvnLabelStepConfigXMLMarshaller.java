/*
 * Marshals SVN label step configs using only the inherited label marshalling.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

public class SvnLabelStepConfigXMLMarshaller extends LabelStepConfigXMLMarshaller {

}
