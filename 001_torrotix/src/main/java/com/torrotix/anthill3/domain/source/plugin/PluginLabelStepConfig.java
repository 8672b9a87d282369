/*
 * Configures a plugin-driven source label step whose settings come only from property value groups
 * owned by this config, with no base properties of its own. A transient, insertion-ordered set
 * holds the groups. It is filled lazily: from the factory for a config that is not new, or left
 * empty otherwise. delete, duplicate, the per-plugin property lookup and the reference listing all
 * read that set, and buildStep passes the config to a SourcePluginLabelStep.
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
import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.step.vcs.plugin.SourcePluginLabelStep;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public class PluginLabelStepConfig
    extends LabelStepConfig 
    implements PluginMetaStepConfig<PluginLabelStepConfig> ,
               PropertyValueGroupHolder {

    private static final long serialVersionUID = 1L;

    public PluginLabelStepConfig() {
        super();
    }

    protected PluginLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    
    
    /**
     * The step is constructed around this config, then receives the superclass's common attributes
     * through copyCommonStepAttributes before being returned.
     */
    @Override
    public SourcePluginLabelStep buildStep() {
        SourcePluginLabelStep step = new SourcePluginLabelStep(this);
        copyCommonStepAttributes(step);

        return step;
    }
    
    
    /**
     * Runs super.delete() first. An UnableToDeleteException from it propagates before any group is
     * deleted, so the groups stay in place.
     */
    @Override
    public void delete() throws UnableToDeleteException {
        super.delete();
        for (PropertyValueGroup propValueGroup : getPropertyValueGroups()) {
            propValueGroup.delete();
        }
    }

    /**
     * Create a duplicate PluginLabelStepConfig
     */
    @Override
    public PluginLabelStepConfig duplicate() {
        PluginLabelStepConfig dupe = new PluginLabelStepConfig();
        duplicateCommonAttributes(dupe);
        
        // Each property value group is copied onto the duplicate, keeping its seq.
        for (PropertyValueGroup pvg : getPropertyValueGroupSet()) {
            PropertyValueGroup pvgDupe = pvg.duplicateForContainer(dupe);
            pvgDupe.setSeq(pvg.getSeq());
            // The copy goes straight into dupe's set, which assigns no seq of its own, so the seq
            // copied on the previous line is the only ordering the copy carries.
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
     * Scans the groups in insertion order and returns a new map for the first one whose plugin
     * equals the argument. A second group for the same plugin is never read.
     */
    public Map<String, String> getStepPropertyValues(Plugin plugin) {
        for (PropertyValueGroup pvg : getPropertyValueGroupSet()) {
            if (pvg.getPlugin().equals(plugin)) {
                Map<String, String> result = new HashMap<String, String>();
                for (Map.Entry<String, PropertyValue> entry : pvg.getPropertyMap().entrySet()) {
                    // Each PropertyValue is reduced to its string value, so the returned map
                    // carries only names and strings.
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
     * On the first call, creates an empty LinkedHashSet and, only when isNew() is false, adds
     * every group restoreAllForContainer returns. Later calls return that same set.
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
        // Copies the set into a new array in insertion order, without sorting by seq.
        return getPropertyValueGroupSet().toArray(new PropertyValueGroup[0]);
    }

    public PropertyValueGroup[] getPropertyValueGroupsWithType(String type) {
        Set<PropertyValueGroup> result = new LinkedHashSet<PropertyValueGroup>();
        for (PropertyValueGroup group : getPropertyValueGroups()) {
            // Null-safe comparison: type null matches a group whose getType() is null but not one
            // of type "source".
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
        // Reading the field instead of calling getPropertyValueGroupSet() means building this list
        // never triggers a restore.
        helper.addIfNotNull(propertyValueGroups);
        return helper.getArray();
    }

}
