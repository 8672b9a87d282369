/*
 * Descriptor for a Quality Center add-comments step config; it adds no behaviour and passes the
 * config unchanged to the add-comments descriptor base.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfigDescriptor;

public class QualityCenterAddCommentsIntegrationStepConfigDescriptor extends AddCommentsIntegrationStepConfigDescriptor {

    public QualityCenterAddCommentsIntegrationStepConfigDescriptor(
            QualityCenterAddCommentsIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
}
