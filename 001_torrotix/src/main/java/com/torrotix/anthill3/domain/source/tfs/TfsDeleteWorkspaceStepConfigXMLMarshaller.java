/*
 * Declares no members, so TfsDeleteWorkspaceStepConfig XML is handled entirely by the generic
 * StepConfig marshaller.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * XML Marshaller for TfsDeleteWorkspaceStepConfigs
 */
public class TfsDeleteWorkspaceStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    private static final long serialVersionUID = -4797036636551068155L;
}
