/*
 * Builds the name-value pairs that describe a plugin step config for display. It adds one pair per
 * plugin property definition, labelled with the definition's label, then the plugin's name as
 * "Plugin Type", then whatever the base descriptor adds.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.property.PropertyDefinition;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StepTypeStepConfigDescriptor extends DefaultStepConfigDescriptor<StepTypeStepConfig>{

    public StepTypeStepConfigDescriptor(StepTypeStepConfig stepConfig) {
        super(stepConfig);
    }

    @Override
    protected void addStepNameValuePairs(List<NameValuePair> nameValuePairList) {
        Map<String, String> properties = stepConfig.getStepPropertyMap();
        PropertyValueGroup propertyValueGroup = stepConfig.getStepPropertyValueGroup();
        PluginPropertyDefinitionGroup pluginPropertyDefinitionGroup = 
            propertyValueGroup.getPropertyDefinitionGroup();
        // Pairs follow the definition list order. Secure properties always show the fixed mask,
        // even when unset, because the mask is never blank. Group-reference properties and blank
        // values are skipped.
        for (PluginPropertyDefinition pluginPropertyDefinition
                : pluginPropertyDefinitionGroup.getPropertyDefinitionsList()) {
            String value = null;

            if (pluginPropertyDefinition.getType() == PropertyDefinition.TYPE.SECURE) {
                value = "*****";
            }
            else {
                value = properties.get(pluginPropertyDefinition.getName());
            }

            if (pluginPropertyDefinition.getType() != PropertyDefinition.TYPE.PROPERTY_VALUE_GROUP
                    && StringUtils.isNotBlank(value)) {
                nameValuePairList.add(new NameValuePair(pluginPropertyDefinition.getLabel(), value));
            }
        }

        nameValuePairList.add(new NameValuePair("Plugin Type", stepConfig.getType().getPlugin().getName()));
        super.addStepNameValuePairs(nameValuePairList);
    }

}
