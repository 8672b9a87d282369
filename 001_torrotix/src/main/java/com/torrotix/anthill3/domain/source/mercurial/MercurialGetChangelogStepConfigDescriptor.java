/*
 * Describes a Mercurial changelog step config by handing it to GetChangelogStepConfigDescriptor,
 * which supplies all of the describing behaviour.
 */
package com.torrotix.anthill3.domain.source.mercurial;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigDescriptor;

public class MercurialGetChangelogStepConfigDescriptor
    extends GetChangelogStepConfigDescriptor {

    /**
     * @param stepConfig the step config to describe
     */
    public MercurialGetChangelogStepConfigDescriptor(MercurialGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }
}
