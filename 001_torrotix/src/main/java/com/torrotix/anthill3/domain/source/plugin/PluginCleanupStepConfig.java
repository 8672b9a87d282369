/*
 * Configures a plugin-driven source cleanup step whose settings live entirely in property value
 * groups owned by the config, not in fields of its own. The groups are loaded lazily into one
 * insertion-ordered set on first access. They are restored from PropertyValueGroupFactory only
 * when the config is not new. Deletion, duplication, per-plugin property lookup and the
 * materialized reference list all go through that set. buildStep passes the config itself to the
 * SourcePluginCleanupStep it creates.
 */
package com.torrotix.anthill3.domain.source.plugin;

import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.PluginMetaStepConfig;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupFactory;
import com.torrotix.anthill3.domain.property.PropertyValueGroupHolder;
import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.step.vcs.plugin.SourcePluginCleanupStep;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

@XMLSerializableElement(name="step-config") 
public class PluginCleanupStepConfig
    extends CleanupStepConfig 
    implements PluginMetaStepConfig<PluginCleanupStepConfig>,
               PropertyValueGroupHolder {

    private static final long serialVersionUID = 1L;

    public PluginCleanupStepConfig() {
        super();
    }

    protected PluginCleanupStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Deletes through the superclass first and then each group. If super.delete() throws
     * UnableToDeleteException, the loop never runs and no group is touched. The groups are fetched
     * only after super.delete() returns, so if they were never loaded, the lazy restore in
     * getPropertyValueGroupSet() runs at that point.
     */
    @Override
    public void delete() throws UnableToDeleteException {
        super.delete();
        for (PropertyValueGroup propValueGroup : getPropertyValueGroups()) {
            propValueGroup.delete();
        }
    }

    /**
     * Create a new plugin cleanup step
     */
    @Override
    public SourcePluginCleanupStep buildStep() {
        SourcePluginCleanupStep step = new SourcePluginCleanupStep(this);
        copyCommonStepAttributes(step);

        return step;
    }
    

    /**
     * Create a duplicate PluginCleanupStepConfig
     */
    @Override
    public PluginCleanupStepConfig duplicate() {
        PluginCleanupStepConfig dupe = new PluginCleanupStepConfig();
        duplicateCommonAttributes(dupe);
        
        // Each property value group is copied onto the duplicate, keeping its seq.
        for (PropertyValueGroup pvg : getPropertyValueGroupSet()) {
            // duplicateForContainer makes a copy meant for dupe. The seq is then set explicitly,
            // so a group with seq 2 yields a copy with seq 2 and the duplicate keeps the same
            // ordering values.
            PropertyValueGroup pvgDupe = pvg.duplicateForContainer(dupe);
            pvgDupe.setSeq(pvg.getSeq());
            // Calling dupe.getPropertyValueGroupSet() first initializes dupe's lazy set, restoring
            // from the factory only if dupe reports it is not new, and the copy is then added
            // straight into that set.
            dupe.getPropertyValueGroupSet().add(pvgDupe);
        }
        
        return dupe;
    }
    
    public Map<String, String> getStepPropertyValuesBase() {
        // we really don't have a base of properties,
        // it's all from the PVG
        return Collections.emptyMap();
    }
    
    /**
     * Scans the groups in insertion order and uses only the first one whose plugin equals the
     * argument. Its PropertyValue entries are flattened to plain strings, so an entry for key
     * "path" whose value's getValue() is "/src" becomes "path" → "/src". Later groups for the same
     * plugin are ignored. With no match, the result is the immutable empty map rather than null.
     */
    public Map<String, String> getStepPropertyValues(Plugin plugin) {
        for (PropertyValueGroup pvg : getPropertyValueGroupSet()) {
            if (pvg.getPlugin().equals(plugin)) {
                Map<String, String> result = new HashMap<String, String>();
                for (Map.Entry<String, PropertyValue> entry : pvg.getPropertyMap().entrySet()) {
                    result.put(entry.getKey(), entry.getValue().getValue());
                }
                return result;
            }
        }
        return Collections.emptyMap();
    }
    
    
    //**********************************************************************************************
    // PROPERTY VALUE GROUPS
    //**********************************************************************************************
    transient Set<PropertyValueGroup> propertyValueGroups = null;

    /**
     * Fills the transient propertyValueGroups field on first call, and later calls return the same
     * set. After Java deserialization the field is null again, so the next call reloads it. The
     * method is synchronized so two threads cannot both create and fill the set.
     */
    protected synchronized Set<PropertyValueGroup> getPropertyValueGroupSet() {
        if (propertyValueGroups == null) {
            propertyValueGroups = new LinkedHashSet<PropertyValueGroup>();

            if (!this.isNew()) {
                try {
                    PropertyValueGroupFactory factory = PropertyValueGroupFactory.getInstance();
                    Collections.addAll(propertyValueGroups, factory.restoreAllForContainer(this));
                } catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }

        return propertyValueGroups;
    }

    public PropertyValueGroup[] getPropertyValueGroups() {
        return getPropertyValueGroupSet().toArray(new PropertyValueGroup[0]);
    }

    public PropertyValueGroup[] getPropertyValueGroupsWithType(String type) {
        Set<PropertyValueGroup> result = new LinkedHashSet<PropertyValueGroup>();
        for (PropertyValueGroup group : getPropertyValueGroups()) {
            if (ObjectUtils.equals(type, group.getType())) {
                result.add(group);
            }
        }
        return result.toArray(new PropertyValueGroup[0]);
    }

    /**
     * Groups not yet stored are stored with this config. Only groups already loaded are listed.
     */
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(super.getMaterializedReferenceArray());
        helper.addIfNotNull(propertyValueGroups);
        return helper.getArray();
    }

}
