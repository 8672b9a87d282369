/*
 * Configures a plugin-driven populate-workspace step whose plugin settings are held in property
 * value groups that belong to this config. getPropertyValueGroupSet loads them once into a
 * transient, insertion-ordered set, restoring from PropertyValueGroupFactory only for a config
 * that is not new. Every other method works on that set. duplicate copies both the superclass
 * attributes and each group with its seq, while delete removes the config through the superclass
 * and then each group.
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
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.vcs.plugin.SourcePluginPopulateWorkspaceStep;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public class PluginPopulateWorkspaceStepConfig
    extends PopulateWorkspaceStepConfig 
    implements PluginMetaStepConfig<PluginPopulateWorkspaceStepConfig>, 
               PropertyValueGroupHolder {

    private static final long serialVersionUID = 1L;

    public PluginPopulateWorkspaceStepConfig() {
        super();
    }

    protected PluginPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * The groups are fetched after super.delete() returns. If they were never loaded before, that
     * fetch runs the lazy restore at this point.
     */
    @Override
    public void delete() throws UnableToDeleteException {
        super.delete();
        for (PropertyValueGroup propValueGroup : getPropertyValueGroups()) {
            propValueGroup.delete();
        }
    }

    /**
     * Create a new plugin populate workspace step
     */
    @Override
    public SourcePluginPopulateWorkspaceStep buildStep() {
        SourcePluginPopulateWorkspaceStep step = new SourcePluginPopulateWorkspaceStep(this);
        copyCommonStepAttributes(step);

        return step;
    }
    

    /**
     * Create a duplicate PluginPopulateWorkspaceStepConfig
     */
    @Override
    public StepConfig duplicate() {
        // The declared return type is StepConfig, so callers that need the plugin type must cast.
        // The object built here is always a PluginPopulateWorkspaceStepConfig.
        PluginPopulateWorkspaceStepConfig dupe = new PluginPopulateWorkspaceStepConfig();
        duplicateCommonAttributes(dupe);
        
        // Each property value group is copied onto the duplicate, keeping its seq.
        for (PropertyValueGroup pvg : getPropertyValueGroupSet()) {
            // Each copy is made for dupe and given the original's seq, so the duplicate's groups
            // keep the same order values.
            PropertyValueGroup pvgDupe = pvg.duplicateForContainer(dupe);
            pvgDupe.setSeq(pvg.getSeq());
            // Calling getPropertyValueGroupSet() on dupe initializes its lazy set first, restoring
            // from the factory only if dupe is not new.
            dupe.getPropertyValueGroupSet().add(pvgDupe);
        }
        
        return dupe;
    }
    
    
    public Map<String, String> getStepPropertyValuesBase() {
        // we really don't have a base of properties; it's all from the PVG
        return Collections.emptyMap();
    }
    
    /**
     * Returns a fresh HashMap of name to string value for the first group, in set order, whose
     * plugin equals the argument. When none matches, it returns the immutable empty map.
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
     * Synchronized so only one thread creates and fills the set. The transient field is null again
     * after Java deserialization and is reloaded here.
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
            // Null-safe comparison: a null type selects the groups whose type is null. The result
            // keeps the order of getPropertyValueGroups().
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
        // addIfNotNull skips the field while it is still null, and reading it directly avoids
        // starting a restore.
        helper.addIfNotNull(propertyValueGroups);
        return helper.getArray();
    }

}
