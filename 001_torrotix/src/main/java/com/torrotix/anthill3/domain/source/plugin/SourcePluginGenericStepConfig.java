/*
 * Step config for a generic source-plugin step, tied to a StepType. buildStep turns it into a
 * SourcePluginGenericMetaStep, and duplicate makes a copy with the same step type. The two getters
 * expose property maps kept by the superclass.
 */
package com.torrotix.anthill3.domain.source.plugin;

import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.PluginMetaStepConfig;
import com.torrotix.anthill3.domain.plugin.StepType;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.step.vcs.plugin.SourcePluginGenericMetaStep;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SourcePluginGenericStepConfig extends StepTypeStepConfig implements PluginMetaStepConfig<SourcePluginGenericStepConfig> {

    private static final long serialVersionUID = 1L;

    public SourcePluginGenericStepConfig(StepType stepType) {
        super(stepType);
    }
    
    protected SourcePluginGenericStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Behaves like the isNew constructor called with true.
     */
    protected SourcePluginGenericStepConfig() {
        super(true);
    }
    
    @Override
    public SourcePluginGenericMetaStep buildStep() {
        SourcePluginGenericMetaStep step = new SourcePluginGenericMetaStep(this);
        copyCommonStepAttributes(step);
        return step;
    }

    @Override
    public SourcePluginGenericStepConfig duplicate() {
        SourcePluginGenericStepConfig dupe = new SourcePluginGenericStepConfig(this.getType()); 
        this.duplicateCommonAttributes(dupe);
        
        return dupe;
    }
    
    public Map<String, String> getStepPropertyValuesBase() {
        // The custom properties are copied into a new map before wrapping. Callers therefore
        // cannot modify the result, and later changes to the config do not show in it.
        Map<String, String> result = new HashMap<String, String>(getCustomPropertiesMap());
        return Collections.unmodifiableMap(result);
    }
    
    /**
     * The plugin argument is not used; the superclass's step property map is returned as is.
     */
    public Map<String, String> getStepPropertyValues(Plugin plugin) {
        return getStepPropertyMap();
    }
    
}
