/*
 * Describes a Vault label step config by handing it to LabelStepConfigDescriptor unchanged.
 */
package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.source.LabelStepConfigDescriptor;

public class VaultLabelStepConfigDescriptor
    extends LabelStepConfigDescriptor
{

    public VaultLabelStepConfigDescriptor(VaultLabelStepConfig stepConfig) {
        super(stepConfig);
    }
}
