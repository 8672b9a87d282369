/*
 * Describes a CVS get-changelog step config by passing it to the inherited changelog descriptor,
 * adding nothing of its own.
 */
package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigDescriptor;

/**
 * Descriptor for a CvsGetChangelogStepConfig object.
 */
public class CvsGetChangelogStepConfigDescriptor
extends GetChangelogStepConfigDescriptor {
    public CvsGetChangelogStepConfigDescriptor(CvsGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }
}
