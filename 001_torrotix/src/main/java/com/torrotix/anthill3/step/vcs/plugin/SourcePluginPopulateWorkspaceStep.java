/*
 * Meta-step that syncs each active source by running its plugin's populate step type at a shared
 * workspace date.
 */
package com.torrotix.anthill3.step.vcs.plugin;

import com.torrotix.anthill3.domain.plugin.SourceControlPlugin;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.source.plugin.PluginPopulateWorkspaceStepConfig;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;

public class SourcePluginPopulateWorkspaceStep
extends AbstractSourcePluginMetaStep<PluginPopulateWorkspaceStepConfig> {
    
    public SourcePluginPopulateWorkspaceStep(PluginPopulateWorkspaceStepConfig inputSC) {
        super(inputSC);
    }
    
    @Override
    protected StepTypeStepConfig createChildStepConfig(PropertyValueGroup nextSource) {
        
        // Create the child step for the current source
        SourceControlPlugin plugin = (SourceControlPlugin) nextSource.getPlugin();
        // The workspace date must already be set; its epoch milliseconds go into each child's
        // "date" property, so all sources sync to the same moment.
        StepTypeStepConfig nextConfig = new StepTypeStepConfig(plugin.getPopulateStepType());

        // set the workspace date
        nextConfig.setStepPropertyValue("date", WorkspaceDate.getDate().getTime());
        return nextConfig;
    }
}
