/*
 * Meta-step that gives each active source a child step of its plugin's cleanup step type.
 */
package com.torrotix.anthill3.step.vcs.plugin;

import com.torrotix.anthill3.domain.plugin.SourceControlPlugin;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.source.plugin.PluginCleanupStepConfig;

public class SourcePluginCleanupStep
extends AbstractSourcePluginMetaStep<PluginCleanupStepConfig> {
    
    public SourcePluginCleanupStep(PluginCleanupStepConfig inputSC) {
        super(inputSC);
    }

    @Override
    protected StepTypeStepConfig createChildStepConfig(PropertyValueGroup nextSource) {
        SourceControlPlugin plugin = (SourceControlPlugin) nextSource.getPlugin();
        
        // Create the child step for the current source
        StepTypeStepConfig nextConfig = new StepTypeStepConfig(plugin.getCleanupStepType());
        return nextConfig;
    }
}
