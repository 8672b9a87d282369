/*
 * Holds a persistent plugin record: id, version, hash, name, description, type and an active flag,
 * plus two collections loaded lazily, the property definition groups and the step types. Setters
 * other than setPluginId mark the object dirty only when the value really changes. A collection
 * starts empty for a new plugin, or is restored through the factory singletons for a stored one,
 * and checked persistence errors are rethrown unchecked. store writes the plugin, then every
 * group, then only step types not yet stored; delete removes step types before the plugin itself.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * A class representing a plugin
 *
 */
public abstract class Plugin extends AbstractPersistent implements Named {
    
    private static final long serialVersionUID = 1L;

    String pluginId = null;
    
    Integer pluginVersion = null;
    
    String pluginHash = null;
    
    String name = null;
    
    String description = null;
    
    PluginType pluginType = null;
    
    /**
     * Plugins start active; activate and deactivate change this and mark dirty only when the state
     * really flips.
     */
    boolean active = true;
    
    /**
     * Stays null until first accessed through getPropertyDefinitionGroups.
     */
    PersistentSet<PluginPropertyDefinitionGroup> propertyDefinitionGroups = null;
    
    
    /**
     * TRANSIENT PROPS
     */
    
    private transient Set<StepType> stepTypes = null;
    

    public Plugin() {
        super();
    }
    

    protected Plugin(boolean isNew) {
        super(isNew);
    }
    
    
    public String getPluginId() {
        return pluginId;
    }
    

    protected void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }
    
    
    public Integer getPluginVersion() {
        return pluginVersion;
    }
    
    
    protected void setPluginVersion(Integer pluginVersion) {
        // setDirty runs before the field changes, and not at all when the new value equals the old
        // one, so setting the same value again leaves the object clean.
        if (!ObjectUtil.isEqual(this.pluginVersion, pluginVersion)) {
            setDirty();
            this.pluginVersion = pluginVersion;
        }
    }
    
    
    public String getPluginHash() {
        return pluginHash;
    }

    
    protected void setPluginHash(String pluginHash) {
        if (!ObjectUtil.isEqual(this.pluginHash, pluginHash)) {
            setDirty();
            this.pluginHash = pluginHash;
        }
    }

    
    public PluginType getPluginType() {
        return pluginType;
    }

    
    protected void setPluginType(PluginType pluginType) {
        if (!ObjectUtil.isEqual(this.pluginType, pluginType)) {
            setDirty();
            this.pluginType = pluginType;
        }
    }
    
    
    @Override
    public String getName() {
        return name;
    }


    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }


    public String getDescription() {
        return description;
    }


    protected void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    
    protected Set<PluginPropertyDefinitionGroup> getPropertyDefinitionGroups() {
        // Lazy load happens once; afterwards the same set is returned and later edits through add
        // or remove are kept.
        if (propertyDefinitionGroups == null) {
            if (isNew()) {
                propertyDefinitionGroups = new PersistentHashSet<PluginPropertyDefinitionGroup>();
            }
            else {
                try {
                    PluginPropertyDefinitionGroupFactory pdgFactory = PluginPropertyDefinitionGroupFactory.getInstance();
                    PluginPropertyDefinitionGroup[] groups = pdgFactory.restoreAllForPlugin(this);
                    propertyDefinitionGroups = new PersistentHashSet<PluginPropertyDefinitionGroup>();
                    Collections.addAll(propertyDefinitionGroups, groups);
                    propertyDefinitionGroups.fixate();
                }
                catch (PersistenceException e) {
                    // Wraps the checked failure so that this getter, and every caller built on it,
                    // keeps an unchecked signature.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
        return propertyDefinitionGroups;
    }

     
    protected void addPropertyDefintionGroup(PluginPropertyDefinitionGroup group) {
        // Ownership rule: the group must already point back to this plugin, otherwise
        // IllegalArgumentException; an accepted group goes straight into the set.
        if (!this.equals(group.getPlugin())) {
            throw new IllegalArgumentException("Can not add " + PluginPropertyDefinitionGroup.class.getSimpleName() + " from another plugin");
        }
        else {
            getPropertyDefinitionGroups().add(group);
        }
    }

    
    public PluginPropertyDefinitionGroup[] getPropertyDefinitionGroupArray() {
        return getPropertyDefinitionGroups().toArray(new PluginPropertyDefinitionGroup[0]);
    }
    
    
    public PluginPropertyDefinitionGroup[] getPropertyDefinitionGroupsWithType(String groupType) {
        List<PluginPropertyDefinitionGroup> result = new ArrayList<PluginPropertyDefinitionGroup>();
        
        for (PluginPropertyDefinitionGroup pdgroup : getPropertyDefinitionGroups()) {
            // Exact string match; the result keeps the set's iteration order, and an unknown type
            // yields an empty array, not null.
            if (pdgroup.getGroupType().equals(groupType)) {
                result.add(pdgroup);
            }
        }
        
        return result.toArray(new PluginPropertyDefinitionGroup[0]);
    }
    
    
    protected void removePropertyDefinitionGroup(PluginPropertyDefinitionGroup group) {
        getPropertyDefinitionGroups().remove(group);
    }
    
    
    /**
     * Runs its body only while stepTypes is null, so step types added after the first load are
     * never overwritten by a second restore. Both branches leave a mutable HashSet, filled from
     * StepTypeFactory for a stored plugin.
     */
    private void initStepTypes() {
        if (stepTypes == null) {
            if (isNew()) {
                stepTypes = new HashSet<StepType>();
            }
            else {
                try {
                    stepTypes = new HashSet<StepType>();
                    Collections.addAll(stepTypes, (StepTypeFactory.getInstance().restoreAllForPlugin(this)));
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    
    public Set<StepType> getStepTypes() {
        initStepTypes();
        // Callers get a read-only view; changes have to go through addStepType or removeStepType.
        return Collections.unmodifiableSet(stepTypes);
    }
    
    public StepType getStepType(String name) {
        // Linear scan by exact name, returning the first match or null.
        for (StepType stepType : getStepTypes()) {
            if (stepType.getName().equals(name)) {
                return stepType;
            }
        }
        return null;
    }
    
    
    public void addStepType(StepType stepType) {
        initStepTypes();
        
        // Same ownership rule as for groups: the step type must already name this plugin as its
        // own.
        if (!this.equals(stepType.getPlugin())) {
            throw new IllegalArgumentException("Can not add a step type from another plugin");
        }
        
        // Only a step type new to the set adds its property definition group to the plugin and
        // marks the plugin dirty; adding the same step type twice changes nothing.
        if (stepTypes.add(stepType)) {
            getPropertyDefinitionGroups().add(stepType.getPropertyDefinitionGroup());
            setDirty();
        }
    }
    
    
    public void removeStepType(StepType stepType) {
        initStepTypes();
        
        if (stepTypes.remove(stepType)) {
            
        }
    }

    
    public boolean isDeletable() {
        // Plugin ids starting with "com.torrotix." are never deletable.
        return !getPluginId().startsWith("com.torrotix.");
    }
    
    
    public boolean isActive() {
        return active;
    }
    

    public void deactivate() {
        // Early return keeps the dirty flag untouched when the plugin is already inactive;
        // activate mirrors this.
        if (!isActive()) {
            return;
        }
        
        setDirty();
        active = false;
    }
    

    public void activate() {
        if (isActive()) {
            return;
        }
        
        setDirty();
        active = true;
    }

    
    public PluginPropertyDefinitionGroup getPropertyDefinitionGroup(String propertyGroupType) {
        // Returns the first group whose type equals the argument, or null; equals is called on the
        // argument, so it must not be null.
        for (PluginPropertyDefinitionGroup group : getPropertyDefinitionGroups()) {
            if (propertyGroupType.equals(group.getGroupType())) {
                return group;
            }
        }
        
        return null;
    }

    
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#getMaterializedReferenceArray()
     */
    public Persistent[] getMaterializedReferenceArray() {
        // The two collection fields are read directly rather than through their getters, so
        // building this array does not itself restore them; collections never loaded are skipped
        // by addIfNotNull.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        helper.addIfNotNull(super.getMaterializedReferenceArray());
        helper.addIfNotNull(propertyDefinitionGroups);
        helper.addIfNotNull(stepTypes);

        return helper.getArray();
    }

    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#store()
     */
    @Override
    public void store() {
        // The plugin is stored first, then its groups, then step types.
        super.store();
        
        for (PluginPropertyDefinitionGroup group : getPropertyDefinitionGroups()) {
            group.store();
        }
        
        for (StepType st : getStepTypes()) {
            // Step types that are already stored are not stored again here.
            if (st.isNew()) {
                st.store();
            }
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#delete()
     */
    @Override
    public void delete() throws UnableToDeleteException {
        // The deletable check comes before any deletion, so a refused plugin loses none of its
        // step types.
        if (!isDeletable()) {
            throw new UnableToDeleteException("This plugin can not be deleted");
        }
        
        // Step types are deleted before super.delete, and an exception from any of them stops the
        // plugin record itself from being deleted.
        for (StepType st : getStepTypes()) {
            st.delete();
        }
        
        super.delete();
    }


    public void runPropertyValueGroupMethod(PropertyValueGroup pvg, String method) 
           throws PropertyValueGroupMethodException {
        // Every call throws, naming both the requested method and this plugin.
        throw new PropertyValueGroupMethodException("Method: " + method + " not supported on " +
                "Plugin: " + getName());
    }
}
