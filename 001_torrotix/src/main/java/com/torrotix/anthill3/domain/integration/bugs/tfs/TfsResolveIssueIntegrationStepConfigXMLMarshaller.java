package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * The Marshaller class for the TFS Resolve Issue Integration Step Configuration.
 */
public class TfsResolveIssueIntegrationStepConfigXMLMarshaller extends StepConfigXMLMarshaller {

    /**
     * Adds nothing. Step config marshalling is entirely the parent's.
     */
    public TfsResolveIssueIntegrationStepConfigXMLMarshaller() {
        super();
    }
}
