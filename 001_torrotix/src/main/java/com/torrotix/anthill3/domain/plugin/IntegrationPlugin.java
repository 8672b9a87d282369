/*
 * Narrows a plugin's visible property definitions to those of its single property definition group
 * whose type is "integration". getPropertyDefinitions asks getIntegrationPropertyDefinitionGroup
 * for that group, which scans the groups the base class loads lazily. When no such group exists it
 * returns an empty array rather than null.
 */
package com.torrotix.anthill3.domain.plugin;

/*
 * Defines an integration plugin.
 * 
 */
public class IntegrationPlugin extends Plugin {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Compared against each group's getGroupType with the constant as the receiver of equals, so a
     * group whose type is null simply does not match.
     */
    public static final String INTEGRATION_PROPERTY_GROUP_TYPE = "integration";

    /**
     * CTOR
     */
    public IntegrationPlugin() {
    }
    
    
    /**
     * CTOR
     * @param isNew
     */
    protected IntegrationPlugin(boolean isNew) {
        super(isNew);
    }
    
    
    /**
     * @return The integration property definition group. Null if not defined.
     */
    public PluginPropertyDefinitionGroup getIntegrationPropertyDefinitionGroup() {
        PluginPropertyDefinitionGroup result = null;
        
        // The first matching group in the set's iteration order wins if several groups share this
        // type.
        for (PluginPropertyDefinitionGroup group : getPropertyDefinitionGroups()) {
            if (INTEGRATION_PROPERTY_GROUP_TYPE.equals(group.getGroupType())) {
                result = group;
                break;
            }
        }
        
        return result;
    }

    
    public PluginPropertyDefinition[] getPropertyDefinitions() {
        PluginPropertyDefinition[] result = null;
        
        PluginPropertyDefinitionGroup group = getIntegrationPropertyDefinitionGroup();
        if (group == null) {
            result = new PluginPropertyDefinition[0];
        }
        else {
            result = group.getPropertyDefinitions();
        }
        
        return result;
    }
}
