/*
 * Meta-step that labels each active source by running its plugin's label step type.
 */
package com.torrotix.anthill3.step.vcs.plugin;

import com.torrotix.anthill3.domain.plugin.SourceControlPlugin;
import com.torrotix.anthill3.domain.plugin.StepType;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.source.plugin.PluginLabelStepConfig;
import com.torrotix.command.CommandException;

public class SourcePluginLabelStep
extends AbstractSourcePluginMetaStep<PluginLabelStepConfig> {
    
    public SourcePluginLabelStep(PluginLabelStepConfig inputSC) {
        super(inputSC);
    }
    
    @Override
    protected StepTypeStepConfig createChildStepConfig(PropertyValueGroup nextSource)
    throws CommandException {
        SourceControlPlugin plugin = (SourceControlPlugin) nextSource.getPlugin();
        StepType labelStepType = plugin.getLabelStepType();

        // Create the child step for the current source
        StepTypeStepConfig nextConfig = new StepTypeStepConfig(labelStepType);
        // The label string and message come from the meta-step config, so every source receives
        // the same label and message.
        nextConfig.setStepPropertyValue("label", getStepConfig().getLabelString());
        nextConfig.setStepPropertyValue("message", getStepConfig().getMessage());
        return nextConfig;
    }
}
