/*
 * Holds a named, sequenced set of string property values that belongs to a container and is bound
 * once to a plugin property definition group. The container and the definition group are each kept
 * both as a cached object and as a Handle, and the getters fill the cache from the handle on first
 * use. Each setter calls setDirty() only when the stored value really changes, so the persistence
 * layer sees only real edits. Binding the definition group also seeds that group's default values.
 * The duplicate methods copy the values before binding the group, so copied values are not
 * replaced by those defaults.
 */
package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinition;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinitionGroup;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.MetaDataIgnoreEquals;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class PropertyValueGroup
    extends AbstractPersistent
    implements Serializable, PropertyValueHolder<PropertyValue> {
    
    /**
     *  This comparator should be used when sequence order is required.
     */
    public static final Comparator<PropertyValueGroup> SEQUENCE_COMPARATOR = 
            new Comparator<PropertyValueGroup>() {
                // Orders groups by ascending seq: seq 2 against seq 5 gives -3, so the group with
                // seq 2 sorts first.
                public int compare(PropertyValueGroup o1, PropertyValueGroup o2) {
                    return o1.getSeq()-o2.getSeq();
                }
            };

    private static final long serialVersionUID = 1L;
    
    /**
     * Cached container object; getContainer fills it from containerHandle when it is still null.
     */
    @MetaDataIgnoreEquals
    PropertyValueGroupHolder container = null;
    
    @MetaDataIgnoreEquals
    Handle containerHandle = null;
    
    int seq = 0;
    
    /**
     * Cached definition group; getPropertyDefinitionGroup resolves it from propDefGroupHandle when
     * it is null.
     */
    private
    PluginPropertyDefinitionGroup propDefGroup = null;
    
    Handle propDefGroupHandle = null;
    
    String name = null;
    
    /**
     * Never holds null values, because setPropertyValue removes the entry instead of storing one;
     * hasPropertyValue relies on this.
     */
    PersistentMap<String,PropertyValue> properties = new PersistentHashMap<String,PropertyValue>();

    public PropertyValueGroup(PropertyValueGroupHolder storageLocation) {
        container = storageLocation;
        containerHandle = Handle.valueOf(container);
    }
    
    protected PropertyValueGroup(boolean isNew) {
        super(isNew);
    }
    
    public PluginPropertyDefinitionGroup getPropertyDefinitionGroup() {
        if (propDefGroup == null && propDefGroupHandle != null) {
            propDefGroup = (PluginPropertyDefinitionGroup) propDefGroupHandle.dereference();
        }
        return propDefGroup;
    }
    
    public void setPropertyDefinitionGroup(PluginPropertyDefinitionGroup propDefGroup) {
        Handle newHandle = Handle.valueOf(propDefGroup);
        
        // Handles are compared rather than objects, so passing the group that is already bound
        // changes nothing, while passing a different one after binding throws.
        if (!ObjectUtil.isEqual(this.propDefGroupHandle, newHandle)) {
            if (propDefGroupHandle != null) {
                throw new IllegalStateException("PropertyDefinitionGroup can not be changed once set");
            }
            
            setDirty();
            
            this.propDefGroup = propDefGroup;
            this.propDefGroupHandle = newHandle;
            
            // set defaults for all props
            for (PluginPropertyDefinition propDef : propDefGroup.getPropertyDefinitions()) {
                String propName = propDef.getName();
                String propDefault = propDef.getDefaultValue();
                
                // Defaults fill only properties that have no value yet. A value that is already
                // present, such as one copied by duplicate, is kept.
                if (propDefault != null && !hasPropertyValue(propName)) {
                    setPropertyValue(propName, propDefault, propDef.getType().isSecure());
                }
            }
        }
    }
    
    public Plugin getPlugin() {
        return getPropertyDefinitionGroup().getPlugin();
    }
    
    public PropertyValueGroupHolder getContainer() {
        if (container == null && containerHandle != null) {
            container = (PropertyValueGroupHolder) containerHandle.dereference();
        }
        return container;
    }
    
    public int getSeq() {
        return seq;
    }
    
    public void setSeq(int seq) {
        if (this.seq != seq) {
            setDirty();
            this.seq = seq;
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
    
    public String getType() {
        return getPropertyDefinitionGroup().getGroupType();
    }
    
    protected PersistentMap<String,PropertyValue> getPersistentPropertyMap() {
        return properties;
    }
    
    public Map<String,PropertyValue> getPropertyMap() {
        // Returns a read-only snapshot, so callers cannot change the persistent map directly and
        // skip the setDirty() call.
        Map<String,PropertyValue> map = new HashMap<String,PropertyValue>(getPersistentPropertyMap());
        return Collections.unmodifiableMap(map);
    }

    public String[] getPropertyNames() {
        String[] pnames = getPersistentPropertyMap().keySet().toArray(new String[0]);
        // Sorts ignoring case: "beta", "Alpha" and "gamma" come back as Alpha, beta, gamma.
        Arrays.sort(pnames, String.CASE_INSENSITIVE_ORDER);
        return pnames;
    }

    public PropertyValue getPropertyValue(String name) {
        return getPersistentPropertyMap().get(name);
    }
    
    public void setPropertyValue(String name, String value, boolean secure) {
        setPropertyValue(name, new PropertyValue(value, secure));
    }
    
    public void setPropertyValue(String name, PropertyValue value) {
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }
    
        PropertyValue oldValue = getPropertyValue(name);
        if (!ObjectUtil.isEqual(value, oldValue)) {
            setDirty();
            // A null PropertyValue, or one whose value is null, deletes the entry, which is how
            // removePropertyValue works.
            if (value == null || value.getValue() == null) {
                getPersistentPropertyMap().remove(name);
            } else {
                getPersistentPropertyMap().put(name, value);
            }
        }
    }
    
    public void removePropertyValue(String name) {
        setPropertyValue(name, null);
    }

    public boolean hasPropertyValue(String name) {
        return getPropertyValue(name) != null;
    }

    public boolean isEmpty() {
        return getPersistentPropertyMap().isEmpty();
    }
    
    /**
     * The copy stays in the same container, and seq is not copied, so it starts at 0.
     */
    public PropertyValueGroup duplicate() {
        PropertyValueGroup dupe = new PropertyValueGroup(getContainer());
        dupe.setName(getName());
        dupe.getPersistentPropertyMap().putAll(getPersistentPropertyMap());
        // This runs after the values are copied, so the defaults seeded here fill only the
        // properties the source lacked.
        dupe.setPropertyDefinitionGroup(getPropertyDefinitionGroup());
        return dupe;
    }
    
    /**
     * creates a duplicate object, but sets the container as well
     * @param container the new container
     * @return the duplicate object
     */
    public PropertyValueGroup duplicateForContainer(PropertyValueGroupHolder container) {
        PropertyValueGroup dupe = new PropertyValueGroup(container);
        dupe.setName(getName());
        dupe.getPersistentPropertyMap().putAll(getPersistentPropertyMap());
        dupe.setPropertyDefinitionGroup(getPropertyDefinitionGroup());
        return dupe;
    }

    @Override
    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getMaterializedReferenceArray());
        
        // Only the cached container is added, and only if it has been loaded; the definition group
        // is not added.
        helper.addIfNotNull(container);
        return helper.getArray();
    }
    
}
