/*
 * Runs one configured step type against only the sources whose plugin owns that step type.
 * getSourcePVGs filters the base class's source list by comparing each source's plugin with the
 * step type's plugin, and createChildStepConfig gives every matching source a child of that same
 * step type.
 */
package com.torrotix.anthill3.step.vcs.plugin;

import com.torrotix.anthill3.domain.plugin.SourceControlPlugin;
import com.torrotix.anthill3.domain.plugin.StepType;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.source.plugin.SourcePluginGenericStepConfig;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SourcePluginGenericMetaStep
extends AbstractSourcePluginMetaStep<SourcePluginGenericStepConfig> {
    
    public SourcePluginGenericMetaStep(SourcePluginGenericStepConfig inputSC) {
        super(inputSC);
    }
    
    @Override
    protected List<PropertyValueGroup> getSourcePVGs() {
        // Example: sources A (plugin X), B (plugin Y) and C (plugin X) with a step type of X give
        // [A, C] in their original order; if none match, the list is empty and no child steps are
        // created.
        List<PropertyValueGroup> targetSourcePvgs = new ArrayList<PropertyValueGroup>();
        
        SourcePluginGenericStepConfig stepConfig = getStepConfig();
        StepType targetStepType = stepConfig.getType();
        SourceControlPlugin targetPlugin =
                (SourceControlPlugin) targetStepType.getPlugin();
        
        // get all of the source PVGs
        List<PropertyValueGroup> allSourcePvgs = super.getSourcePVGs();
        
        // gather the source PVGs matching the target plugin
        for (PropertyValueGroup nextSource : allSourcePvgs) {
            SourceControlPlugin plugin = (SourceControlPlugin) nextSource.getPlugin();

            if (plugin.equals(targetPlugin)) {
                targetSourcePvgs.add(nextSource);
            }
        }
        
        // return only the matching source PVGs
        return Collections.unmodifiableList(targetSourcePvgs);
    }

    /**
     * Create an inline step config for a given source.
     */
    @Override
    protected StepTypeStepConfig createChildStepConfig(PropertyValueGroup nextSource)
    throws CommandException {
        // Create the child step for the current source
        SourcePluginGenericStepConfig stepConfig = getStepConfig();
        // Unlike the other source meta-steps, the child type comes from this step's config, not
        // from the source's plugin.
        StepTypeStepConfig nextConfig = new StepTypeStepConfig(stepConfig.getType());
        return nextConfig;
    }
}
