/*
 * Descriptor for the generic source-plugin step config; it passes the config straight to
 * StepTypeStepConfigDescriptor and adds nothing of its own.
 */
package com.torrotix.anthill3.domain.source.plugin;

import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfigDescriptor;

public class SourcePluginGenericStepConfigDescriptor extends StepTypeStepConfigDescriptor {

    public SourcePluginGenericStepConfigDescriptor(StepTypeStepConfig stepConfig) {
        super(stepConfig);
    }
    
}
