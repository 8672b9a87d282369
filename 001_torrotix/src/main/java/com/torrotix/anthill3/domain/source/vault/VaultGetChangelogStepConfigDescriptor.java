/*
 * Describes a Vault changelog step config by passing it unchanged to
 * GetChangelogStepConfigDescriptor.
 */
package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigDescriptor;

public class VaultGetChangelogStepConfigDescriptor
    extends GetChangelogStepConfigDescriptor
{

    public VaultGetChangelogStepConfigDescriptor(VaultGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }

}
