/*
 * Describes a TFS add-comments step configuration purely through the inherited
 * AddCommentsIntegrationStepConfigDescriptor, adding no name/value pairs of its own.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfigDescriptor;

/**
 * The step config descriptor for the TfsAddCommentsIntegrationStepConfig.
 */
public class TfsAddCommentsIntegrationStepConfigDescriptor extends
AddCommentsIntegrationStepConfigDescriptor {


    public TfsAddCommentsIntegrationStepConfigDescriptor(TfsAddCommentsIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

}
