/*
 * Holds an ordered list of property definitions for one plugin, with a group type, a description,
 * and a validation script and its language. The plugin is kept as a transient reference and as a
 * Handle, so after serialisation the reference is rebuilt from the handle when first asked for.
 * The list loads lazily: empty for a new group, otherwise from
 * PluginPropertyDefinitionGroupFactory. addPropertyDefinition both inserts and reorders, making
 * the group the owner of each definition it newly adds.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.MetaDataIgnoreEquals;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;

import java.io.Serializable;
import java.util.List;

/**
 *
 * Group of property definitions
 */
public class PluginPropertyDefinitionGroup
   extends AbstractPersistent
   implements Serializable {
    
    private static final long serialVersionUID = 1L;

    @MetaDataIgnoreEquals
    Handle pluginHandle = null;
    @MetaDataIgnoreEquals
    private transient Plugin plugin = null;
    String groupType = null;
    String description = null;
    String validationScriptLang = null;
    String validationScript = null;
    
    private PersistentList<PluginPropertyDefinition> propertyDefinitions = null;
    
    
    /**
     * Constructor for creating a group in code: it refuses a null plugin and records both the
     * reference and its handle.
     */
    protected PluginPropertyDefinitionGroup(Plugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("A PropertyDefinitionGroup must belong to a plugin");
        }
        
        this.plugin = plugin;
        this.pluginHandle = Handle.valueOf(plugin);
    }
    
    /**
     * This constructor leaves both plugin fields null, so getPlugin returns null until
     * pluginHandle is filled in.
     */
    protected PluginPropertyDefinitionGroup(boolean isNew) {
        super(isNew);
    }

    
    public Plugin getPlugin() {
        // Dereferences the handle only once, then caches the plugin in the transient field.
        if (pluginHandle != null && plugin == null) {
            plugin = (Plugin) pluginHandle.dereference();
        }
        return plugin;
    }

    
    public String getGroupType() {
        return groupType;
    }
    
    protected void setGroupType(String groupType) {
        if (!ObjectUtil.isEqual(this.groupType, groupType)) {
            setDirty();
            this.groupType = groupType;
        }
    }
    
    
    public String getDescription() {
        return description;
    }
    
    
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }
    
    
    protected PersistentList<PluginPropertyDefinition> getPropertyDefinitionsList() {
        if (propertyDefinitions == null) {
            if (isNew()) {
                propertyDefinitions = new PersistentArrayList<PluginPropertyDefinition>();
            }
            else {
                try {
                    PluginPropertyDefinitionGroupFactory factory = PluginPropertyDefinitionGroupFactory.getInstance();
                    propertyDefinitions = factory.restorePropertyDefsForPropertyDefinitionGroup(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
        
        return propertyDefinitions;
    }
    
    
    public PluginPropertyDefinition[] getPropertyDefinitions() {
        return getPropertyDefinitionsList().toArray(new PluginPropertyDefinition[0]);
    }
    
    
    protected void addPropertyDefinition(PluginPropertyDefinition propertyDefinition) {
        // Integer.MAX_VALUE is clamped to the list size below, so this appends a new definition,
        // or moves an existing one to the end.
        addPropertyDefinition(Integer.MAX_VALUE, propertyDefinition);
    }

    
    protected void addPropertyDefinition(int index, PluginPropertyDefinition propertyDefinition) {
        List<PluginPropertyDefinition> propDefList = getPropertyDefinitionsList();
        
        if (index < 0) {
            throw new IllegalArgumentException("Index must be >= 0");
        }

        // Clamping uses the field that getPropertyDefinitionsList has just filled, which is the
        // same list as propDefList.
        index = Math.min(index, propertyDefinitions.size());
        
        if (propertyDefinition == null) {
            throw new IllegalArgumentException("propertyDefinition can not be null");
        }
        
        // Example: for [A,B,C], moving A to index 2 removes A, giving [B,C], lowers index to 1 and
        // inserts, giving [B,A,C]. When index equals the current position nothing changes and the
        // group stays clean.
        int currentIndex = propDefList.indexOf(propertyDefinition);

        if (index != currentIndex) {
            setDirty();
            
            // If it's new, set the owner
            if (currentIndex == -1) {
                propertyDefinition.setOwner(this);
            }
            // else remove it from the old location
            else {
                propDefList.remove(currentIndex);
                if (index > currentIndex) {
                    index--;
                }
            }

            propDefList.add(index, propertyDefinition);
        }
    }
    
    
    protected void removePropertyDefinition(PluginPropertyDefinition propertyDefinition) {
        List<PluginPropertyDefinition> propDefList = getPropertyDefinitionsList();
        
        // Marks dirty only when the definition was in the list; the removed definition's owner is
        // not changed here.
        if (propDefList.remove(propertyDefinition)) {
            setDirty();
        }
    }
    
    
    public String getValidationScriptLanguage() {
        return validationScriptLang;
    }
    
    
    protected void setValidationScriptLanguage(String validationScriptLang) {
        if (!ObjectUtil.isEqual(this.validationScriptLang, validationScriptLang)) {
            setDirty();
            this.validationScriptLang = validationScriptLang;
        }
    }
    
    
    public String getValidationScript() {
        return validationScript;
    }
    
    
    protected void setValidationScript(String validationScript) {
        if (!ObjectUtil.isEqual(this.validationScript, validationScript)) {
            setDirty();
            this.validationScript = validationScript;
        }
    }
}
