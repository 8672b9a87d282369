/*
 * Binds the generic step marshaller to StepConfig and adds no behaviour, so the inherited logic
 * does all the reading and writing.
 */
package com.torrotix.anthill3.domain.source.file;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

public class FilePopulateWorkspaceStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepConfig> {

    private static final long serialVersionUID = -1889706475232287402L;
}
