/*
 * Hands a RallyAddCommentsIntegrationStepConfig to the add-comments descriptor base class; the
 * constructor's parameter type restricts it to that config.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfigDescriptor;

public class RallyAddCommentsIntegrationStepConfigDescriptor
extends AddCommentsIntegrationStepConfigDescriptor {
    public RallyAddCommentsIntegrationStepConfigDescriptor(RallyAddCommentsIntegrationStepConfig stepConfig) {
        super(stepConfig);
    } // end constructor


} // end class RallyAddCommentsIntegrationStepConfigDescriptor
