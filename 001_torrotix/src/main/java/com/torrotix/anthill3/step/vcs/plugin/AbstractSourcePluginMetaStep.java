/*
 * Expands one meta-step into a list of child step configs, one for each active source plugin
 * configured on the current build life. generateInlineStepConfigs walks the sources from
 * getSourcePVGs and skips those whose plugin is inactive. For each remaining source it asks the
 * subclass's createChildStepConfig for a child config, then adds a repository id variable, the
 * meta-step's post-process script, its environment variables, custom step properties and finally
 * the source's own id. Subclasses pick the child step type and may narrow the source list by
 * overriding getSourcePVGs.
 */
package com.torrotix.anthill3.step.vcs.plugin;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.PluginMetaStepConfig;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinition;
import com.torrotix.anthill3.domain.plugin.SourceControlPlugin;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.domain.property.PropertyDefinition;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupFactory;
import com.torrotix.anthill3.domain.repository.plugin.PluginRepository;
import com.torrotix.anthill3.domain.source.plugin.PluginSourceConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.step.plugin.PluginMetaStep;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base class for source plugin meta-steps
 */
public abstract class AbstractSourcePluginMetaStep<SC extends PluginMetaStepConfig<SC>>
        extends PluginMetaStep<SC> {

    /**
     * Used only to warn about sources skipped because their plugin is inactive.
     */
    private static final Logger log = Logger.getLogger(AbstractSourcePluginMetaStep.class);

    /**
     * Constructor.
     */
    public AbstractSourcePluginMetaStep(SC stepConfig) {
        super(stepConfig);
    }

    /**
     * Generate the inline step configs
     */
    @Override
    protected final List<StepTypeStepConfig> generateInlineStepConfigs()
    throws CommandException {
        // Children appear in the order getSourcePVGs returns sources; the list is empty when there
        // are no sources or all are inactive.
        List<StepTypeStepConfig> inlineStepConfigs = new ArrayList<StepTypeStepConfig>();

        // grab the overall configuration
        StepConfig stepConfig = (StepConfig) getStepConfig();
        
        // Iterate over sources in config
        List<PropertyValueGroup> sourcePvgs = getSourcePVGs();
        for (PropertyValueGroup nextSource: sourcePvgs) {
            
            // get the plugin
            SourceControlPlugin plugin = (SourceControlPlugin) nextSource.getPlugin();

            // verify plugin is active
            if (!plugin.isActive()) {
                // An inactive plugin is not an error: the source is logged and left out of the
                // result.
                log.warn("Skipping source " + nextSource.getName()
                        + " for plugin " + plugin.getName());

                continue;
            }
            
            // create step config
            StepTypeStepConfig nextConfig = createChildStepConfig(nextSource);
            
            // Set the context variable of the repo config
            PropertyValueGroupFactory pvgFactory = PropertyValueGroupFactory.getInstance();
            // Each property whose type is property value group and whose value group type is
            // "repo" causes one AH_REPOSITORY_ID call on the child.
            for (PluginPropertyDefinition def : nextSource.getPropertyDefinitionGroup().getPropertyDefinitions()) {
                if (def.getType() == PropertyDefinition.TYPE.PROPERTY_VALUE_GROUP
                        && "repo".equals(def.getValueGroupType())) {
                    String repoPvgId = nextSource.getPropertyValue(def.getName()).getValue();
                    // A null value means no repository is selected, so no variable is added for
                    // that property.
                    if (repoPvgId != null) {
                        // Get the repository from the pvg
                        PropertyValueGroup repoPvg;
                        try {
                            // The stored value is a group id as text, for example "42" restores
                            // group 42; non-numeric text raises NumberFormatException, wrapped
                            // like persistence failures into CommandException.
                            repoPvg = pvgFactory.restore(Long.valueOf(repoPvgId));
                        }
                        catch (NumberFormatException nfe) {
                            throw new CommandException(nfe);
                        }
                        catch (PersistenceException e) {
                            throw new CommandException(e);
                        }
                        // The variable carries the id of the repository that contains the restored
                        // group, not the group's own id.
                        PluginRepository repo = (PluginRepository) repoPvg.getContainer();
                        nextConfig.addEnvironmentVariable("AH_REPOSITORY_ID",
                            String.valueOf(repo.getId()));
                    }
                }
            }
            
            // Add the post-processing script
            nextConfig.setPostProcessScript(stepConfig.getPostProcessScript());
            
            // Add environment variables of the meta step
            if (stepConfig instanceof StepTypeStepConfig) {
                // Meta-step environment variables are copied only when its config is a
                // StepTypeStepConfig, and they are added after AH_REPOSITORY_ID.
                StepTypeStepConfig stepTypeSC = (StepTypeStepConfig) stepConfig;
                NameValuePair[] envVarConfigs = stepTypeSC.getEnvironmentVariableArray();
                for (NameValuePair nextEnvVarConfig : envVarConfigs) {
                    nextConfig.addEnvironmentVariable(nextEnvVarConfig);
                }
            }
            
            // Add custom properties
            for (Map.Entry<String, String> nextPropertyValue : getCustomPropertyValues(plugin).entrySet()) {
                // Custom values come from getCustomPropertyValues for this source's plugin, so
                // plugin-specific values already take precedence over base ones.
                nextConfig.setStepPropertyValue(nextPropertyValue.getKey(),
                        nextPropertyValue.getValue());
            }
            // Each child records the id of the source it was built for under the "source"
            // property.
            nextConfig.setStepPropertyValue("source", nextSource.getId().longValue());
            
            // add step to list
            inlineStepConfigs.add(nextConfig);
        }
        
        // return
        return inlineStepConfigs;
    }

    /**
     * Get the source PVGs
     */
    protected List<PropertyValueGroup> getSourcePVGs() {
        // identify all of the source plugins associated with the build life
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        // Assumes the current build life's profile uses a plugin source config; any other kind
        // throws ClassCastException.
        PluginSourceConfig srcConfig = (PluginSourceConfig) buildLife.getProfile().getSourceConfig();
        
        // The array is wrapped as a fixed-size list and made unmodifiable, so callers and
        // subclasses cannot change it.
        return Collections.unmodifiableList(Arrays.asList(srcConfig.getSourcePropertyValueGroups()));
    }

    /**
     * Create a child step config for a given source.
     */
    protected abstract StepTypeStepConfig createChildStepConfig(PropertyValueGroup nextSource)
    throws CommandException;

    /**
     * Gets the custom property collection
     */
    protected Map<String, String> getCustomPropertyValues(
            Plugin plugin) {
        
        // When there is no step config the map stays empty, so no custom properties are set on
        // children.
        Map<String, String> properties = new HashMap<String, String>();
        if (getStepConfig() != null) {
            properties.putAll(getStepConfig().getStepPropertyValuesBase());
            // Plugin-specific values are merged after the base values, so they replace them on
            // shared keys: base {a=1} and plugin {a=2} give a=2.
            properties.putAll(getStepConfig().getStepPropertyValues(plugin));
        }
        
        return Collections.unmodifiableMap(properties);
    }
}
