/*
 * A plugin whose project-level property definitions are held in the definition group typed
 * "project". The lookup scans the inherited groups in order and returns the first one whose type
 * matches, or null if none does.
 */
package com.torrotix.anthill3.domain.plugin;

public class PropertyPlugin extends Plugin {

    private static final long serialVersionUID = 1L;
    
    public static final String PROJECT_PROPERTY_GROUP_TYPE = "project";
    
    public PropertyPlugin() {
        super();
    }

    /**
     * Used by <code>Persistent</code>
     */
    protected PropertyPlugin(boolean isNew) {
        super(isNew);
    }

    public PluginPropertyDefinitionGroup getProjectPropertyDefinition() {
        for (PluginPropertyDefinitionGroup group 
                    : getPropertyDefinitionGroups()) {
            if (PROJECT_PROPERTY_GROUP_TYPE.equals(
                    group.getGroupType())) {
                return group;
            }
        }
        
        return null;
    }
    
    /**
     * Throws NullPointerException when the plugin has no "project" group, because
     * getProjectPropertyDefinition returns null in that case and is dereferenced here.
     */
    public PluginPropertyDefinition[] getProjectPropertyDefinitions() {
        return getProjectPropertyDefinition().getPropertyDefinitions();
    }   
}
