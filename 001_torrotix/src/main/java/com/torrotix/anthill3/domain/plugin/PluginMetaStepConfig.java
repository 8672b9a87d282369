package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.step.plugin.PluginMetaStep;

import java.util.Map;

/**
 * An interface used to define a plugin-meta-step
 *
 */
public interface PluginMetaStepConfig<SC extends PluginMetaStepConfig<SC>> {
    
    /**
     * Gets the base property values
     * @return the base property values map
     */
    public Map<String, String> getStepPropertyValuesBase();
    
    
    /**
     * Gets the property values
     * @return the property values map
     */
    public Map<String, String> getStepPropertyValues(Plugin plugin);
    
    
    /**
     * Builds a meta step configuration
     * @return a plugin meta step
     */
    public PluginMetaStep<SC> buildStep();
}
