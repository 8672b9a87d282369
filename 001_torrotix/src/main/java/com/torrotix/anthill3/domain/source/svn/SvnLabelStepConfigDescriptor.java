/*
 * Descriptor for SVN label step configs; it adds nothing and passes the config to its parent.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.LabelStepConfigDescriptor;

/**
 * NAV for SvnLabelStepConfig
 */
public class SvnLabelStepConfigDescriptor extends LabelStepConfigDescriptor {

    public SvnLabelStepConfigDescriptor(SvnLabelStepConfig stepConfig) {
        super(stepConfig);
    }
}
