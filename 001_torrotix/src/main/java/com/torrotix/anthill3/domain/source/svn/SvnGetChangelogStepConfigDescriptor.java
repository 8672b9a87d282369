/*
 * Descriptor for SVN changelog step configs; it only hands the config to its parent.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigDescriptor;

/**
 * NAV for SvnGetChangelogStepConfig
 */
public class SvnGetChangelogStepConfigDescriptor extends GetChangelogStepConfigDescriptor {

    public SvnGetChangelogStepConfigDescriptor(SvnGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }
}
