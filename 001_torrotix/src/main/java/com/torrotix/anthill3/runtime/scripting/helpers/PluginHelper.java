package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.PluginFactory;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinitionGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupFactory;

import java.util.Arrays;

public class PluginHelper {

    /**
     * Gets a selectable group of plugin properties given a plugin identifier and a
     * plugin property group name.
     * 
     * @param pluginId The identifier of the plugin to find.
     * @param groupName The name of the property group (within the plugin) that
     *          contains the properties to return.
     * @return The PropertyValueGroups representing the plugin properties.
     */
    public static PropertyValueGroup[] getPropertyValueGroupForPlugin(String pluginId,
                                                                       String groupName) {
        Plugin plugin;
        try {
            // A lookup failure becomes PersistenceRuntimeException, keeping the checked exception
            // out of script code.
            plugin = PluginFactory.getInstance().restoreForPluginId(pluginId);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException("Error looking up a Plugin by its plugin identifier.", e);
        }
        
        // An unknown plugin identifier is an argument error, not an empty result.
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin not found for plugin identifier " + pluginId);
        }
        
        PluginPropertyDefinitionGroup propDefGroup = plugin.getPropertyDefinitionGroup(groupName);
        // Likewise, a group name the plugin does not define throws rather than returning an empty
        // array.
        if (propDefGroup == null) {
            throw new IllegalArgumentException("Plugin property group not found on plugin "
                + plugin.getName() + " for name " + groupName);
        }
        
        try {
            // Groups are returned in the order the factory restores them.
            PropertyValueGroup[] pvgs = PropertyValueGroupFactory.getInstance()
                .restoreAllForPropertyDefinitionGroup(propDefGroup);
            return pvgs;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException("Error looking up the property value groups by their definition.",
                e);
        }
    }

    public static String[] getPropertyValueGroupNamesForPlugin(String pluginId, String groupName) {
        // Any IllegalArgumentException or PersistenceRuntimeException from the lookup passes
        // straight through.
        PropertyValueGroup[] pvgs = getPropertyValueGroupForPlugin(pluginId, groupName);
        
        String[] names = new String[pvgs.length];
        for (int i = 0; i < pvgs.length; i++) {
            names[i] = pvgs[i].getName();
        }
        
        // String order is case-sensitive, so "Zeta" sorts before "alpha".
        Arrays.sort(names);

        return names;
    }
}
