/*
 * Restores property definition groups and their definitions inside the current UnitOfWork through
 * one shared factory instance. A group is found by its id, or, for a plugin, through a
 * GenericDelegate query keyed on the plugin's id. A group's definitions come through a
 * GenericNonPersistentDelegate. Each returned definition then gets the group as its owner, so its
 * getPlugin works.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.persistence.collections.PersistentList;

public class PluginPropertyDefinitionGroupFactory extends Factory {
    private static final PluginPropertyDefinitionGroupFactory instance = new PluginPropertyDefinitionGroupFactory();
    
    public static PluginPropertyDefinitionGroupFactory getInstance() {
        return instance;
    }
    
    protected PluginPropertyDefinitionGroupFactory() {
        super();
    }
    
    public PluginPropertyDefinitionGroup restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        PluginPropertyDefinitionGroup result = scope.restore(PluginPropertyDefinitionGroup.class, id);
        
        return result;
    }

    
    /**
     * Queries by plugin.getId(), so the plugin must already be stored; Plugin calls this only for
     * a plugin that is not new.
     */
    protected PluginPropertyDefinitionGroup[] restoreAllForPlugin(Plugin plugin) throws PersistenceException {
        Delegate delegate = 
            new GenericDelegate(PluginPropertyDefinitionGroup.class, "restoreAllForPlugin",
                                new Class[] { Long.class }, 
                                plugin.getId());
        
        return (PluginPropertyDefinitionGroup[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
    
    
    protected PersistentList<PluginPropertyDefinition> restorePropertyDefsForPropertyDefinitionGroup(
            PluginPropertyDefinitionGroup propertyDefinitionGroup) throws PersistenceException {
        
        if (propertyDefinitionGroup == null) {
            throw new IllegalArgumentException("PropertyDefinitionGroup must not be null");
        }
        // An unsaved group has no id to query by; the group's lazy loader reaches this method only
        // for groups that are not new.
        if (propertyDefinitionGroup.getId() == null) {
            throw new IllegalStateException("PropertyDefinitionGroup is not saved yet");
        }
        
        Delegate delegate = new GenericNonPersistentDelegate(PluginPropertyDefinitionGroup.class, "restorePropertyDefsForPropertyDefinitionGroup",
                                new Class[] { Long.class }, propertyDefinitionGroup.getId());
        
        @SuppressWarnings("unchecked")
        PersistentList<PluginPropertyDefinition> result = (PersistentList<PluginPropertyDefinition>) UnitOfWork.getCurrent().executeDelegate(delegate);
        
        // Attaching the group as owner passes setOwner's type check and lets each definition's
        // getPlugin resolve through this group.
        for (PluginPropertyDefinition propDef : result) {
            propDef.setOwner(propertyDefinitionGroup);
        }
        
        return result;
    }
}
